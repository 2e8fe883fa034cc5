/*
 * Maps prompt values to and from report formula values and saves them as XML. Each instance wraps
 * one flat, non-member FormulaValue, plus an optional description value, a member flag and an
 * optional list of ancestor prompt values. The static factories pick a nested subclass by the
 * runtime type of the FormulaValue. Null, Boolean, Str, Number, Currency, DateVal, Time and
 * DateTime are discrete values; Range and ConditionRange wrap range values. When a fresh object is
 * not required, some factories return shared singletons for null, true, false, empty string and
 * zero. The static converters turn prompt values back into FormulaValues, rebuilding MemberValue,
 * hierarchical, range and condition-range forms as needed. XML reading goes through createMember,
 * readElement and endElement, which fill the fields and then rebuild derived state once the
 * element's children have been read.
 */
package com.torvevia.reports.crprompting;

import com.torvevia.lov.ILOVInfo;
import com.torvevia.lov.LOVInfoFactory;
import com.torvevia.prompting.objectmodel.common.IPromptValue;
import com.torvevia.prompting.objectmodel.common.PromptValueList;
import com.torvevia.prompting.objectmodel.common.PromptValueType;
import com.dranetor.reports.common.StringUtil;
import com.dranetor.reports.common.value.ArrayValue;
import com.dranetor.reports.common.value.BooleanValue;
import com.dranetor.reports.common.value.ConditionRangeValue;
import com.dranetor.reports.common.value.CrystalValue;
import com.dranetor.reports.common.value.CurrencyValue;
import com.dranetor.reports.common.value.DateTimeValue;
import com.dranetor.reports.common.value.DateValue;
import com.dranetor.reports.common.value.FormulaValue;
import com.dranetor.reports.common.value.MemberValue;
import com.dranetor.reports.common.value.NumberValue;
import com.dranetor.reports.common.value.RangeValue;
import com.dranetor.reports.common.value.StringValue;
import com.dranetor.reports.common.value.TimeValue;
import com.dranetor.reports.common.value.ValueType;
import com.dranetor.sdk.occa.report.lib.ReportSDKIllegalArgumentException;
import com.dranetor.xml.serialization.ClassFactory;
import com.dranetor.xml.serialization.SerializationHelper;
import com.dranetor.xml.serialization.XMLConverter;
import com.dranetor.xml.serialization.XMLSerializationContext;
import com.dranetor.xml.serialization.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * Basic implementation of the <code>IPromptValue</code> interface designed to map prompt values
 * to CR Values.</p>
 * Null and some empty or zero values return singleton values.</p>
 */
public abstract class CRPromptValue implements IPromptValue
{
    // Common tags and string constants used in serializing and deserializing
    private static final String XML_CRPROMPTVALUE_VALUE = "value";
    /**
     * These element names are written by saveContents and matched by readElement and createMember,
     * so changing one stops previously saved XML from being read back.
     */
    private static final String XML_CRPROMPTVALUE_ANCESTORS = "ancestors";
    private static final String XML_CRPROMPTVALUE_MEMBER = "isMember";
    private static final String XML_CRPROMPTVALUE_ROW = "row";
    private static final String XML_CRPROMPTVALUE_CONSTANT = "isConstant";

    /**
     * This comparator is built once, from the default locale at class-load time, and compareTo
     * uses it for both the main values and the descriptions.
     */
    private static final Comparator<String> stringComparator = StringUtil.getStringComparator( Locale.getDefault(), false );
    
    /**
     * Main inner value of a discrete CRPromptValue.
     * <p/>
     * It must be non memberlevel flatened.
     */
    protected FormulaValue value;
    
    /** Ancestors in a hierarchy chain, if any. */
    private IPromptValueList ancestors;

    /**
     * Description value. If this field is null, it means that this value doesn't
     * have a description
     */
    private FormulaValue descriptionValue;
    
    /** Whether this is a member value. */
    private boolean isMemberValue;

    /**
     * The flag is set only by the two-argument constructor or read from XML. setIsMemberValue
     * asserts that it is false, so shared constant instances are not changed in place.
     */
    private boolean isConstant = false;
    
    /**
     * When this field is false, the row element is not written when the value is
     * serialized.
     * 
     * Since this field should only be used temporarily, it is marked as transient.  
     */
    private transient boolean isRowSerializable = true;
    
    /**
     * A row instance deserialized from XML. It is only valid inside the 
     * endElement(eleName, objstate) method call.
     */
    private ILOVInfo.IRow deserializedRow = null;
    
    // Passed as ancestors when there are no ancestors.
    private final IPromptValue.IPromptValueList emptyAncestors = null;
    
    
    /**
     * The no-argument constructor leaves value null, so isNull() is true until readElement parses
     * the "value" element. Subclass no-argument constructors rely on it when objects are rebuilt
     * from XML.
     */
    public CRPromptValue()
    {
         
    }
    
    /**
     * The constructor is package-private, so instances come from the static factories. A
     * MemberValue must already have been split into its unique and display parts by
     * fromFormulaValue.
     */
    CRPromptValue(FormulaValue value)
    {
        if (value instanceof MemberValue)
        {
            // These values should never be referenced directly, so it must be a bug if it occurs.
            throw new IllegalArgumentException(
                "MemberValue is not allowed for CRPromptValue main value");
        }
        
        if (value instanceof FormulaValue.IHierarchical)
        {
            FormulaValue.IHierarchical hierarchicalValue = (FormulaValue.IHierarchical) value;
            // Only the flat value is stored, which keeps the rule that value is never
            // hierarchical. The hierarchy survives only as the ancestors list.
            this.value = hierarchicalValue.getFlatValue();
            ancestors = new PromptValueList();
            for (FormulaValue ancestor : hierarchicalValue.getAncestors()) {
                // Ancestors are converted with the non-forcing factory, so an ancestor that is an
                // empty string or zero becomes the shared EMPTYSTRING or ZERO instance.
                ancestors.add(fromFormulaValue(ancestor));
            }
        }
        else       
        {
            this.value = value;
        }
    }

    /**
     * Should only be invoked to create constant values
     */
    CRPromptValue(FormulaValue value, boolean isConstant)
    {
        // The delegating constructor runs first and the flag is assigned directly afterwards. This
        // avoids setIsMemberValue and its assertion on constants.
        this(value);
        this.isConstant = isConstant;
    }
    
    /**
     * Creates a discrete visible CRPromptValue from a FormulaValue
     * @param value
     * @return discrete prompt value.
     */
    public final static CRPromptValue fromFormulaValue(FormulaValue value)
    {
        // Passing mustBeNew=false lets callers receive a shared singleton, such as ZERO for 0.0.
        // Callers must therefore not change the result.
        return fromFormulaValue(value, false);
    }

    /**
     * Creates a new CRPromptValue from a FormulaValue, marked as a member value.
     * @param value
     * @return prompt value.
     */
    public final static CRPromptValue fromFormulaValueAsMember(FormulaValue value)
    {
        // mustBeNew=true is required here. Otherwise setIsMemberValue could be called on a shared
        // singleton, whose isConstant assertion would fail, or it would mark every user of that
        // singleton as a member.
        CRPromptValue promptVal = fromFormulaValue(value, true);
        promptVal.setIsMemberValue(true);
        return promptVal;
    }
    
    /**
     * Creates a discrete visible CRPromptValue from a FormulaValue
     * @param value
     * @param mustBeNew if true, always returns a new object
     * @return discrete prompt value.
     */
    final static CRPromptValue fromFormulaValue(FormulaValue value, boolean mustBeNew) 
    {
        // The branches are tested in order by the value's runtime type. Every supported type
        // returns a new subclass instance or a shared singleton, and null input gives the Null
        // representation rather than a null reference.
        if (value instanceof StringValue) 
        {
            StringValue string = (StringValue) value;
            // For example, "" with mustBeNew=false returns EMPTYSTRING, while "abc", or "" with
            // mustBeNew=true, returns a new Str.
            return string.getString().length() == 0 && !mustBeNew ? Str.EMPTYSTRING : new Str(
                string);
        } else if (value instanceof NumberValue) 
        {
            NumberValue number = (NumberValue) value;
            // The test uses a double comparison, so both 0.0 and -0.0 map to ZERO when a new
            // object is not required.
            return number.getDouble() == 0. && !mustBeNew ? Number.ZERO : new Number(number);
        } else if (value instanceof CurrencyValue) 
        {
            CurrencyValue currency = (CurrencyValue) value;
            return currency.getDouble() == 0. && !mustBeNew ? Currency.ZEROCURRENCY : new Currency(
                currency);
        } else if (value instanceof DateValue) 
        {
            return new DateVal((DateValue) value);
        } else if (value instanceof TimeValue) 
        {
            return new Time((TimeValue) value);
        } else if (value instanceof DateTimeValue) 
        {
            return new DateTime((DateTimeValue) value);
        } else if (value instanceof BooleanValue) 
        {
            BooleanValue bool = (BooleanValue) value;
            // Without mustBeNew, every boolean maps to the TRUE or FALSE singleton, so two results
            // for the same boolean are the same object.
            return mustBeNew ? new Boolean(bool) : bool.getBoolean() ? TRUE : FALSE;
        } else if (value instanceof RangeValue)
        {
            // Ranges of members are handled like the discrete MemberValue case below.
            if (value.getValueType().getBaseValueType() == ValueType.member) {
                // A range whose base type is member is taken apart. The unique values of its ends
                // become the range bounds, the display values become a parallel description range,
                // and the result is flagged as a member. A missing end stays null on both sides.
                RangeValue rangeValue = (RangeValue) value;
                MemberValue startValue = (MemberValue) rangeValue.getStartValue();
                MemberValue endValue = (MemberValue) rangeValue.getEndValue();
                return Range.fromDiscreteFormulaValues(
                        startValue == null ? null : startValue
                                .getUniqueValue(), endValue == null ? null : endValue
                                .getUniqueValue(), startValue == null ? null : startValue
                                .getDisplayValue(), endValue == null ? null : endValue
                                .getDisplayValue(), rangeValue.getIncludeStart(), rangeValue
                                .getIncludeEnd(), true);

            }
            // Ranges of any other base type are wrapped as they are, with no description and the
            // member flag false.
            return new Range((RangeValue)value);
        } 
        else if (value instanceof MemberValue)
        {
            // The recursion asks for a new object because the description and member flag are set
            // on the result directly afterwards.
            MemberValue memberValue = (MemberValue) value;

            // The unique value becomes the main value and the display value the description.
            CRPromptValue promptValue = fromFormulaValue(memberValue.getUniqueValue(), 
                    true);
            // The description field is assigned directly, bypassing the setter's MemberValue
            // assertion.
            promptValue.descriptionValue = memberValue.getDisplayValue();

            // Convert an empty description to no description.
            if (promptValue.descriptionValue == StringValue.empty)
            promptValue.descriptionValue = null;
            
            promptValue.setIsMemberValue(true);
            return promptValue;
        } else if (value instanceof ConditionRangeValue)
        {
            // The inner RangeValue always goes through the RangeValue branch above, which returns
            // a Range, so the cast holds. fromRangeAndCondition may then trim the end bound,
            // depending on the condition.
            RangeValue rangeValue = ((ConditionRangeValue) value).getRangeValue();
            Range range = (Range) fromFormulaValue(rangeValue, mustBeNew);
            return ConditionRange.fromRangeAndCondition(
                range, ((ConditionRangeValue) value).getRangeCondition());
        } else if (value == null) 
        {
            // The shared NULL is returned unless a new instance is required. Null overrides
            // setIsMemberValue to assert, so neither form should have its member flag set.
            return mustBeNew ? new Null() : NULL;
        } else 
        {
            // Any other FormulaValue type, such as ArrayValue, is rejected with an SDK exception.
            throw new ReportSDKIllegalArgumentException("CRSDK00001507",
                            "Unexpected instance of FormulaValue");
        }
    }
       
    /**
     * Creates a new discrete {@link IDiscrete} object based on the value descriptionValue
     * and given ancestors 
     * @param value
     * @param description
     * @param ancestors
     * @param isMemberValue
     * @return a discrete prompt value
     */
    public static IPromptValue.IDiscrete fromDiscreteFormulaValuesAndAncestors
    (    FormulaValue value, 
        FormulaValue description,
        List<IPromptValue.IDiscrete> ancestors, 
        boolean isMemberValue)
    {
        // The list overload only repackages the ancestors into a PromptValueList. A null list
        // becomes an empty list, which the other overload treats as having no ancestors.
        IPromptValue.IPromptValueList valueList = new PromptValueList();
        if (ancestors != null)
        {
            for(IPromptValue.IDiscrete discreteValue : ancestors)
            {
                valueList.add(discreteValue);
            }
        }
            
        return fromDiscreteFormulaValuesAndAncestors(value, description, valueList, isMemberValue);
    }

    /**
     * Creates a new discrete {@link IDiscrete} object based on the value descriptionValue
     * and given ancestors 
     * @param value
     * @param description
     * @param ancestors
     * @param isMemberValue
     * @return a discrete prompt value
     */
    public static IPromptValue.IDiscrete fromDiscreteFormulaValuesAndAncestors
    (    FormulaValue value, 
        FormulaValue description, 
        IPromptValue.IPromptValueList ancestors, 
        boolean isMemberValue)
    {
        // The precondition is a single, flat, non-member value. Ranges, arrays, hierarchical
        // values and MemberValues are rejected, and callers pass the member flag separately
        // instead.
        if ( 
                (value instanceof RangeValue) ||  
                (value instanceof ArrayValue) || 
                (value instanceof FormulaValue.IHierarchical) ||
                (value instanceof MemberValue))
        {
            throw new IllegalArgumentException("The formula value must be a non-member discrete and flat");           
        }

        // A new object is required because the description, member flag and ancestors are set on
        // it next.
        CRPromptValue promptValue = fromFormulaValue(value, true);
        // A null value yields a bare Null. Its description, member flag and ancestors are dropped,
        // because Null's setIsMemberValue asserts false.
        if (!promptValue.isNull())
        {
            promptValue.setDescriptionValue(description);
            promptValue.setIsMemberValue(isMemberValue);
            if (null != ancestors && !ancestors.isEmpty())
            {
                // The instance keeps a copy() of the ancestor list rather than the caller's list.
                // An empty list leaves the field null, so it matches values with no hierarchy.
                promptValue.ancestors = ancestors.copy();
            }
        }

        // Because ranges and condition ranges were rejected above, fromFormulaValue returns one of
        // the discrete subclasses here, including Null, and all of them implement IDiscrete.
        return (IDiscrete) promptValue;
    }
    
    /**
     * Returns a matching flat promptValue if required
     * @param promptValue
     * @return IPromptValue
     */
    static public IPromptValue makeFlatPromptValue(IPromptValue promptValue)
    {
        // Only a CRPromptValue with ancestors is copied. clone(false) shares the ancestors
        // reference, so clearing the field on the clone leaves the original unchanged. Any other
        // value is returned as it is.
        if ((promptValue instanceof CRPromptValue) && (((CRPromptValue)promptValue).ancestors != null))
        {
            CRPromptValue flatValue = (CRPromptValue)promptValue.clone(false);
            flatValue.ancestors = null;
            return flatValue;
        }
        return promptValue;
    }
    

    /**
     * These shared instances are returned by fromFormulaValue when mustBeNew is false. They must
     * never be changed, so any code that sets fields must first ask for a new object.
     */
    public final static Null NULL = new Null();

    public final static Boolean TRUE = new Boolean(BooleanValue.TRUE);

    public final static Boolean FALSE = new Boolean(BooleanValue.FALSE);

    /**
     * EMPTYSTRING, ZERO and ZEROCURRENCY are built through the isConstant constructors, so
     * setIsMemberValue asserts on them. NULL, TRUE and FALSE leave isConstant false, although NULL
     * asserts through its own override.
     */
    public final static Str EMPTYSTRING = new Str(StringValue.empty, true);

    public final static Number ZERO = new Number(NumberValue.zero, true);

    public final static Currency ZEROCURRENCY = new Currency(CurrencyValue.zero, true);

    /**
     * The discrete value is first reduced to its non-member form, with or without ancestors. If it
     * is a member, it is rewrapped as a MemberValue whose display part is the description, which
     * reverses the MemberValue branch of fromFormulaValue.
     */
    private static FormulaValue convertIDiscreteteToFormulaValue( IDiscrete descretePromptValue,
            boolean ignoreAncestors)
    {
        FormulaValue returnValue = getNonMemberFormulaValue(descretePromptValue, ignoreAncestors);
        if (descretePromptValue.isMemberValue())
        {
            returnValue = MemberValue.fromMemberValues(
                returnValue, 
                getDescriptionFormulaValue(descretePromptValue),
                BooleanValue.FALSE, NumberValue.zero );
        }
        
        return returnValue;
    }
    
    /**
     * The checks run in order: IDiscrete, then IRange, then IConditionRange. Null implements both
     * IDiscrete and IRange, so it takes the discrete branch and converts to a null FormulaValue.
     */
    public static FormulaValue convertToFormulaValue(
            IPromptValue promptValue,
            boolean ignoreAncestors)
    {
        if (promptValue instanceof IDiscrete)
        {
            return convertIDiscreteteToFormulaValue((IDiscrete)promptValue, ignoreAncestors);
        }
        else if (promptValue instanceof IRange)
        {
            IRange rangeParameter = (IRange) promptValue;
            // Range ends are always converted without ancestors, whatever the caller passes, so
            // the RangeValue holds flat or member bounds only.
            FormulaValue startValue = convertIDiscreteteToFormulaValue(rangeParameter.getStartValue(), true);
            FormulaValue endValue = convertIDiscreteteToFormulaValue(rangeParameter.getEndValue(), true);
            return RangeValue.fromStartAndEndValues(
                startValue,
                endValue,
                rangeParameter.includeStart(),
                rangeParameter.includeEnd());
        }
        else if (promptValue instanceof IConditionRange)
        {
            IRange range = ((IConditionRange)promptValue).getRange();
            // The inner range is converted recursively and must come back as a RangeValue. The int
            // condition is then mapped back to a RangeCondition.
            RangeValue rangeValue = (RangeValue) convertToFormulaValue(range, ignoreAncestors);
            return ConditionRangeValue.fromRangeValueAndRangeCondition(rangeValue,
                    ConditionRangeValue.RangeCondition.fromInt(((IConditionRange)promptValue).getRangeCondition()));
        }
        else
        {
            // Any other IPromptValue type triggers an assertion when assertions are enabled, and
            // otherwise yields null.
            assert false;
            return null;
        }
    }
    
    /**
     * Returns a non member version of the FormulaValue, 
     * containing the ancestors if required and if they exist
     * 
     * @param promptValue, not null
     * @param ignoreAncestors, if true, ignore ancestors 
     * @return FormulaValue
     */
    final static public FormulaValue getNonMemberFormulaValue(
            IPromptValue promptValue,
            boolean ignoreAncestors)
    {
        // The flat value comes first. Any non-CRPromptValue input throws inside
        // getFlatNonMemberFormulaValue before ancestors are looked at.
        FormulaValue flatValue = 
            getFlatNonMemberFormulaValue(promptValue);
        // If we don't want ancestors or promptValue is not an IDiscrete
        // we return the flat value.
        if (ignoreAncestors || !(promptValue instanceof IDiscrete))
        {
            return flatValue;
        }
        IDiscrete discreteValue = (IDiscrete) promptValue;
        
        // The discrete value might not have ancestors if it is 
        // not involved in a hierarchical structure.
        List<IDiscrete> ancestors = discreteValue.getAncestors();
        // getAncestors returns an empty list rather than null when there is no hierarchy, so
        // values with no hierarchy return their flat value unchanged.
        if (ancestors.isEmpty())
        {
            return flatValue;
        }
        else
        {
            IPromptValue.IPromptValueList ancestorList = 
                new PromptValueList();
            ancestorList.addAll(ancestors);
            // With ancestors present, ValueConverter rebuilds the hierarchical FormulaValue from
            // the value type, the value's string form and the ancestor list.
            return ValueConverter.getNonMemberFormulaValue(
                    discreteValue.getPromptValueType(),
                ValueConverter.getIValueString(discreteValue),
                ancestorList);
        }

    }
    
    
    /**
     * Returns the non member, non hierarchical view stored in it.
     * @param promptValue must be an instance of CRPromptValue
     * @return FormulaValue, null for the <code>Null</code> value
     */
    public final static FormulaValue getFlatNonMemberFormulaValue(IPromptValue promptValue)
    {
        // Only CRPromptValue instances hold a FormulaValue, so any other implementation is
        // rejected with an SDK exception instead of a ClassCastException.
        if (!(promptValue instanceof CRPromptValue) )
        {
            throw new ReportSDKIllegalArgumentException("CRSDK00001509",
            "Unknown instance of IPromptValue");
        }

        return ((CRPromptValue)promptValue).getFlatNonMemberFormulaValue();
    }

    /**
     * Compares the flat, non member views of two nullable instances of IPromptValue.
     * @return true if their flat values are equal
     */
    public final static boolean compareFlatNonMemberFormalaValues(
        IPromptValue valueA, 
        IPromptValue valueB)
    {
        
        // Two null references are equal, and a null reference never equals a non-null one. This
        // check comes before the calls that would throw on null.
        if (valueA == null)
        {
            return (valueB == null);
        }
        
        if (valueB == null)
        {
            return false;
        }
        
        FormulaValue val1 = getFlatNonMemberFormulaValue(valueA);
        FormulaValue val2 = getFlatNonMemberFormulaValue(valueB);
        
        // A null flat value means the Null representation, which equals only another Null. Both
        // sides must be CRPromptValue, or getFlatNonMemberFormulaValue throws.
        if (val1 == null)
        {
            return (val2 == null);
        }
      
        
        return val1.equals(val2);
    }
    /**
     * Compares two nullable instances of IPromptValue
     * @param valueA
     * @param valueB
     * @return true if they are equal 
     */
    static public final boolean compareNonMemberPromptValue(
            IPromptValue valueA, 
            IPromptValue valueB)
    {
        // Both the flat values and the ancestors must match. Descriptions and member flags are not
        // compared.
        return  compareFlatNonMemberFormalaValues(valueA, valueB) &&
                compareAncestorsOfPromptValue(valueA, valueB);
    }
    
    /**
     * Compares the ancestors of two nullable instances of IPromptValue
     * @param valueA
     * @param valueB
     * @return true if their ancestors are equal
     */
    static public final boolean compareAncestorsOfPromptValue(
            IPromptValue valueA, 
            IPromptValue valueB)
    {
        
        if (valueA == null)
        {
            return (valueB == null);
        }
        
        if (valueB == null)
        {
            return false;
        }
      
        List<FormulaValue> ancestorsA = getAncestors(valueA);
        List<FormulaValue> ancestorsB = getAncestors(valueB);
        
        // Ancestors are ignored if only one of the values has ancestors.
        if ( ancestorsA.size() > 0 && ancestorsB.size() > 0) 
        {
            return ancestorsA.equals(ancestorsB);
        }
        
        return true;
    }
    
    /**
     * Returns all ancestors related to a <code>IPromptValue</code> instance
     * @param a value, eventually of type <code>ConditionRange</code> or <code>Range</code>
     * @return a non null list of values
     */
    final static private List<FormulaValue> getAncestors(
        IPromptValue value)
    {
        // if the value is a CRPromptValue the cast will work anyhow 
        IPromptValue realValue = value;
        // A ConditionRange is compared through its inner range. Anything that is not a
        // CRPromptValue fails the cast below with a ClassCastException.
        if (value instanceof ConditionRange)
        {
            realValue = ((ConditionRange)value).getRange();
        }
        List<IDiscrete> ancestorList = ((CRPromptValue)realValue).getAncestors();
        ArrayList<FormulaValue> alist = new ArrayList<FormulaValue>();
        for(IDiscrete ancestor : ancestorList)
        {
            // Each ancestor is reduced to its flat value, so ancestor descriptions and member
            // flags do not affect the comparison.
            FormulaValue formulaValue = getFlatNonMemberFormulaValue(ancestor);
            alist.add(formulaValue);
        }
           
        return alist;
    }
    
    /**
     * Returns the contained value of types <code>IDiscrete</code>
     * or null if it is a Range or ConditionRange
     * @return the object or null 
     */
    public IDiscrete getValueFromValueColumn()
    {
        // Discrete subclasses, including Null, return themselves. Range and ConditionRange return
        // null, which then fills column 0 of the serialized row.
        if (this instanceof IDiscrete)
            return (IDiscrete)this;
        return null;
    }

    /**
     * Returns a list of descriptions
     * @return an empty list or a list holding the description value
     */
    public List<IPromptValue.IDiscrete> getValuesFromDescriptionColumns() 
    {
        // The description becomes a separate new discrete value with no description, no ancestors
        // and the member flag false. When no description is set, the list is empty rather than
        // null.
        List<IPromptValue.IDiscrete> descriptionValues = new ArrayList<IPromptValue.IDiscrete>();
        if (descriptionValue != null)
        {
            descriptionValues.add(fromDiscreteFormulaValuesAndAncestors(
                    descriptionValue, 
                    null, 
                    this.emptyAncestors, 
                    false));
        }

        return descriptionValues;
    }

 
    /**
     * Returns whether this value is a constant value.
     */
    public boolean isConstant()
    {
        return isConstant;
    }

    
    /**
     * Get the flat, non-member view of this value.  For a discrete value, this is
     * often the same as the <code>ancestors=false</code> view of the value.
     * @see {@link #getNonMemberFormulaValue(IPromptValue, boolean)}
     * @return FormulaValue, null for the <code>Null</code> value
     */
    public final FormulaValue getFlatNonMemberFormulaValue()
    {
        // The result is null only for the Null representation, or for a deserialized object whose
        // value element has not been read yet.
        return value;
    }

    /**
     * Tests if the <code>Null</code> value is represented.
     */
    public final boolean isNull()
    {
        return value == null;
    }

    public boolean isMemberValue()
    {
        return isMemberValue;
    }
    
    /**
     * The setter is package-private so that only the factories and the Range accessors change the
     * flag. Its assertion only has an effect when assertions are enabled.
     */
    void setIsMemberValue(boolean isMemberValue)
    {
        assert ! isConstant : "Constant values should not be updated";
        this.isMemberValue = isMemberValue;
    }
        
    public List<IPromptValue.IDiscrete> getAncestors()
    {
        // A fresh list is built on every call, so changes to it do not reach this value. Each
        // element is cast to IDiscrete, which the factories ensure by building ancestors from
        // discrete values.
        List<IDiscrete> ancestorList = new ArrayList<IDiscrete>();
        if (ancestors != null)
        {
            for(IPromptValue ancestor : ancestors)
                ancestorList.add((IDiscrete)ancestor);
        }
        
        return ancestorList;
    }

    public void setDescriptionValue(FormulaValue value)
    {
        // The check is only an assertion, so with assertions disabled a MemberValue description is
        // stored as given.
        assert(! (value instanceof MemberValue)) : "Descriptions cannot be memberValues";
        this.descriptionValue = value;
    }
    
    public FormulaValue getDescriptionValue()
    {
        return descriptionValue;
    }

    
    /**
     * The flag lets a caller leave the row element out of the XML. The description is then not
     * written, because it travels only inside the row.
     */
    public void setIsRowSerializable(boolean isRowSerializable)
    {
        this.isRowSerializable = isRowSerializable;
    }
    
    private ILOVInfo.IRow makeRowForSerialization()
    {
        assert isRowSerializable : "This method should only be called when isRowSerializable is true";
                
        // The row mirrors a list-of-values row: column 0 holds this value, and column 1 holds the
        // description as a new discrete value with no description.
        LOVInfoFactory.LOVInfo.Row row = new LOVInfoFactory.LOVInfo.Row(0);
        
        row.add(0, getValueFromValueColumn());
        if (descriptionValue != null)
        {
            row.add(1, fromDiscreteFormulaValuesAndAncestors(
                descriptionValue, 
                null,
                new ArrayList<IPromptValue.IDiscrete>(),
                false));
        }
        
        return row;
    }


    /**
     * Any input that is not a CRPromptValue, including null, yields null, so callers can pass open
     * range ends directly.
     */
    public final static FormulaValue getDescriptionFormulaValue(IPromptValue promptValue)
    {
        if (promptValue instanceof CRPromptValue)
        {
           return ((CRPromptValue)promptValue).getDescriptionValue();
        }
        else
            return null;
    }
    
    /**
     * Get the Description of this value, represented as discrete <code>IPromptValue</code>
     * 
     * @return IPromptValue or null
     * @see {@link IDiscrete}
     */
    public IPromptValue getDescriptionPromptValue()
    {
        // A new object is built on every call, so the caller may change it without affecting this
        // value or any shared singleton.
        return descriptionValue == null ? null : 
            fromFormulaValue(descriptionValue, true);
    }
    
    @SuppressWarnings({ "unused", "unchecked" })
    public int compareTo(IDiscrete discrete)
    {
        // Ordering uses the flat values first and the descriptions only as a tie-break. For
        // example, two Str "a" values described "x" and "y" order by "x" against "y".
        int result = CrystalValue.compare(value, getFlatNonMemberFormulaValue(discrete), stringComparator);

        if (result == 0)
            result = CrystalValue.compare(descriptionValue, getDescriptionFormulaValue(discrete), stringComparator);

        return result;
    }

    /**
     * Null is both the discrete null and an empty range. Its start and end are itself and exclude
     * both bounds. The cast picks the FormulaValue constructor, so value stays null and isNull()
     * is true.
     */
    public static final class Null extends CRPromptValue implements IDiscrete, IRange
    {
        public Null()
        {
            super((FormulaValue)null);
        }

        public IDiscrete getEndValue()
        {
            return this;
        }

        public IDiscrete getStartValue()
        {
            return this;
        }

        public boolean includeEnd()
        {
            return false;
        }

        public boolean includeStart()
        {
            return false;
        }
        
        /**
         * This override blocks member marking for every Null, shared or new. Callers such as
         * fromDiscreteFormulaValuesAndAncestors and Range.getStartValue check isNull() first to
         * avoid it.
         */
        @Override
        void setIsMemberValue(boolean isMemberValue) 
        {
            assert false : "Constant values should not be updated";
        }
    }

    public static final class Boolean extends CRPromptValue implements IBoolean
    {
        /**
         * The empty constructor exists for XML reading, which fills value through readElement.
         */
        public Boolean()
        {

        } 

        Boolean(BooleanValue value)
        {
            super(value);
        }

        public boolean getBooleanValue()
        {
            // The stored value is expected to be a BooleanValue, as placed by the factory branch
            // for booleans or parsed through getPromptValueType.
            return ((BooleanValue)getFlatNonMemberFormulaValue()).getBoolean();
        }

        public PromptValueType getPromptValueType()
        {
            return PromptValueType.bool;
        }

  }

    public static class Str extends CRPromptValue implements IString
    {
        public Str()
        {

        } 
        Str(StringValue value)
        {
            super(value);
        }

        Str(StringValue value, boolean isConstant)
        {
            super(value, isConstant);
        }

        
        /**
         * Creates a string prompt value from a Java string.
         * 
         * @param buf
         */
        public static IPromptValue.IString fromString(String buf)
        {
           // The input goes through the non-forcing factory, so an empty string returns the shared
           // EMPTYSTRING instance.
           return (IPromptValue.IString) fromFormulaValue(StringValue.fromString(buf)); 
        }
        
        public String getStringValue()
        {
            return ((StringValue)getFlatNonMemberFormulaValue()).getString();
        }
        
        public PromptValueType getPromptValueType()
        {
            return PromptValueType.string;
        }
    }

    public static class Number extends CRPromptValue implements INumber
    {
        public Number()
        {

        } 
        Number(NumberValue value) 
        {
            super(value);
        }

        Number(NumberValue value, boolean isConstant) 
        {
            super(value, isConstant);
        }

        /**
         * Creates a number prompt value from a double.
         * 
         * @param value
         */
        public static IPromptValue.INumber fromDouble(double value)
        {
           // A zero value returns the shared ZERO instance, and any other value returns a new
           // Number.
           return (IPromptValue.INumber) fromFormulaValue(NumberValue.fromDouble(value)); 
        }

        public double getNumberValue()
        {
            return ((NumberValue)getFlatNonMemberFormulaValue()).getDouble();
        } 

        public PromptValueType getPromptValueType()
        {
            return PromptValueType.number;
        }
    }

    public static class Currency extends CRPromptValue implements ICurrency
    {
        public Currency()
        {

        } 
        Currency(CurrencyValue value)
        {
            super(value);
        }

        Currency(CurrencyValue value, boolean isConstant)
        {
            super(value, isConstant);
        }

        /**
         * Creates a currency prompt value from a double.
         * 
         * @param value
         */
        public static IPromptValue.ICurrency fromDouble(double value)
        {
           // A zero value returns the shared ZEROCURRENCY instance, and any other value returns a
           // new Currency.
           return (IPromptValue.ICurrency) fromFormulaValue(CurrencyValue.fromDouble(value)); 
        }

        public double getCurrencyValue()
        {
            return ((CurrencyValue)getFlatNonMemberFormulaValue()).getDouble();
        }

        public PromptValueType getPromptValueType()
        {
            return PromptValueType.currency;
        }
    }

    public static final class DateVal extends CRPromptValue implements IDate
    {
        /**
         * Returns a Date object from a java Date
         */
        public static final IPromptValue.IDate fromJavaDate(Date javaDate)
        {
            // A null java Date returns null, not the NULL prompt value.
            if(javaDate == null)
                return null;
            // The calendar uses the default time zone and locale, so the date fields are taken
            // from the instant as seen in that zone.
            Calendar cal = Calendar.getInstance();

            cal.setTime(javaDate);
            DateValue formulaDateValue = DateValue.fromCalendar(cal);
            return (IPromptValue.IDate)fromFormulaValue(formulaDateValue);
        }

        public DateVal()
        {

        } 
        DateVal(DateValue value)
        {
            super(value);
        }

        public Date getDateValue()
        {
            return ((DateValue)getFlatNonMemberFormulaValue()).getJavaDate();
        }


        public PromptValueType getPromptValueType()
        {
            return PromptValueType.date;
        }
    }

    public static final class Time extends CRPromptValue implements ITime
    {
        /**
         * Returns a Time object from a java Date
         */
        public static final IPromptValue.ITime fromJavaDate(Date javaDate)
        {
            // A null java Date returns null, not the NULL prompt value.
            if(javaDate == null)
                return null;
            Calendar cal = Calendar.getInstance();

            cal.setTime(javaDate);
            // Only the time fields of the calendar, in the default zone, are expected to be kept
            // by TimeValue.
            TimeValue timeFormulaValue = TimeValue.fromCalendar(cal);
            return (IPromptValue.ITime)fromFormulaValue(timeFormulaValue);
        }

        public Time()
        {

        } 
        Time(TimeValue value)
        {
            super(value);
        }

        public Date getTimeValue()
        {
            return ((TimeValue)getFlatNonMemberFormulaValue()).getJavaDate();
        }

        public PromptValueType getPromptValueType()
        {
            return PromptValueType.time;
        }
    }

    public static final class DateTime extends CRPromptValue implements IDateTime
    {

        public DateTime()
        {

        }        
        
        DateTime(DateTimeValue value)
        {
            super(value);
        }

        /**
         * Returns a DateTime object from a java Date
         */
        public final static IPromptValue.IDateTime fromJavaDate(Date javaDate)
        {
            // A null java Date returns null, not the NULL prompt value.
            if(javaDate == null)
                return null;
            Calendar cal = Calendar.getInstance();

            cal.setTime(javaDate);
            DateTimeValue formulaDateValue = DateTimeValue.fromCalendar(cal);
            return (IPromptValue.IDateTime)fromFormulaValue(formulaDateValue);
        }

        public Date getDateTimeValue()
        {
            return ((DateTimeValue)getFlatNonMemberFormulaValue()).getJavaDate();
        }

        public PromptValueType getPromptValueType()
        {
            return PromptValueType.dateTime;
        }
    }

    public static final class Range extends CRPromptValue implements IRange
    { 
        private static final String XML_RANGEVALUE_LIST = "RangeValueList";
    
        /**
         * This field is used only during XML reading. createMember sets it, endElement reads it
         * and then clears it.
         */
        private IPromptValueList rangeValueList;

        public static CRPromptValue.Range fromStartAndEndValues(
            IDiscrete startValue, 
            IDiscrete endValue, 
            boolean includeStart, 
            boolean includeEnd)
        {
            // The range counts as a member if either end is a member.
            boolean isMember = (startValue != null) && startValue.isMemberValue();
            isMember |= ((endValue != null) && endValue.isMemberValue());
            
            // The ends are flattened and their descriptions taken separately.
            // getDescriptionFormulaValue returns null for a missing end, so an open end gives a
            // null bound and a null description.
            return fromDiscreteFormulaValues(
                startValue == null ? null : getFlatNonMemberFormulaValue(startValue),
                endValue == null ? null : getFlatNonMemberFormulaValue(endValue),
                CRPromptValue.getDescriptionFormulaValue(startValue),
                CRPromptValue.getDescriptionFormulaValue(endValue),
                includeStart,
                includeEnd,
                isMember);
        }
        
        public static CRPromptValue.Range fromDiscreteFormulaValues(
            FormulaValue flatStartValue, 
            FormulaValue flatEndValue, 
            FormulaValue flatDescriptionStartValue,
            FormulaValue flatDescriptionEndValue,
            boolean includeStart, 
            boolean includeEnd,
            boolean isMemberValue)
        {
            // Value part of the range
            Range range = new CRPromptValue.Range(RangeValue.fromStartAndEndValues(
                    flatStartValue, 
                    flatEndValue, 
                    includeStart, 
                    includeEnd));
            
            // The range was just created, so setting the member flag cannot affect a shared
            // instance.
            range.setIsMemberValue(isMemberValue);
        
            // Description Part of the range
            if ((flatDescriptionStartValue != null) ||
                (flatDescriptionEndValue != null))
            {
                // A description range is stored only when at least one end has a description.
                // One-sided descriptions keep a null on the other side.
                range.setDescriptionValue(RangeValue.fromStartAndEndValues(
                    flatDescriptionStartValue, 
                    flatDescriptionEndValue, 
                    includeStart, 
                    includeEnd));
            }
            return range;
        }
        
        public Range()
        {
            
        }
        
        Range(RangeValue value)
        {
            super(value);
            // The assertion runs after super(value), so a null RangeValue would already have
            // produced a Range with a null value.
            assert(value != null);
        }

        public IDiscrete getStartValue()
        {
            // A new discrete value is built on every call. An open start converts to a new Null,
            // which is returned before any setter runs, because Null's setter asserts.
            FormulaValue start = ((RangeValue)getFlatNonMemberFormulaValue()).getStartValue();
            CRPromptValue promptValue = fromFormulaValue(start, true);
            if (promptValue.isNull())
                return (IDiscrete)promptValue;
                
            // The start inherits the range's member flag and the start of the description range,
            // so round-tripping through fromStartAndEndValues keeps both.
            promptValue.setIsMemberValue(this.isMemberValue());
            FormulaValue descriptionValue = getDescriptionValue();
            if (descriptionValue != null)
                promptValue.setDescriptionValue(((RangeValue)descriptionValue).getStartValue());
            
            return (IDiscrete)promptValue;
        }

        public IDiscrete getEndValue()
        {
            // This mirrors getStartValue, taking the end of both the value range and the
            // description range.
            FormulaValue end = ((RangeValue)getFlatNonMemberFormulaValue()).getEndValue();
            CRPromptValue promptValue = fromFormulaValue(end, true);
            if (promptValue.isNull())
                return (IDiscrete)promptValue;
                
            promptValue.setIsMemberValue(this.isMemberValue());
            FormulaValue descriptionValue = getDescriptionValue();
            if (descriptionValue != null)
            {
                promptValue.setDescriptionValue(((RangeValue)descriptionValue).getEndValue());
            }
            return (IDiscrete)promptValue;
        }

        public boolean includeStart()
        {
            return ((RangeValue)getFlatNonMemberFormulaValue()).getIncludeStart();
        }

        public boolean includeEnd()
        {
            return ((RangeValue)getFlatNonMemberFormulaValue()).getIncludeEnd();
        }

        public PromptValueType getPromptValueType()
        {
            // The type is taken from the start end first and, failing that, from the end end.
            IDiscrete startValue = getStartValue();
            if (startValue != null)
                return startValue.getPromptValueType();
            
            IDiscrete endValue = getEndValue();
            if (endValue != null)
                return endValue.getPromptValueType();

            // Unbounded range values not allowed
            assert false : "Unbounded Range Values are not allowed";
            return null;
        }
        
        //--- Serialization & Cloning part of the range.
        
        /* The range is saved as a list of start value, end value, includeStart and includeEnd.
         */
        public void saveContents(XMLWriter writer, XMLSerializationContext ctxt)
            throws IOException
        {
            // The list always has four entries in a fixed order: start, end, includeStart and
            // includeEnd. Missing ends become NULL and the flags become the TRUE and FALSE
            // singletons. endElement reads the entries back by position, so the order must not
            // change.
            IPromptValueList outRangeValueList = new PromptValueList();
            IDiscrete startValue = getStartValue();
            outRangeValueList.add(startValue == null ? NULL : startValue);
            IDiscrete endValue = getEndValue();
            outRangeValueList.add(endValue == null ? NULL : endValue);
            outRangeValueList.add(includeStart() ? TRUE : FALSE);
            outRangeValueList.add(includeEnd() ? TRUE : FALSE);            
            writer.writeObjectElement(outRangeValueList, XML_RANGEVALUE_LIST, ctxt);
        }

        public final Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean loaded[])
        {
            // Every child object is created, but only the RangeValueList element is kept for
            // rebuilding in endElement.
            Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
            if (eleName.equals(XML_RANGEVALUE_LIST))
                rangeValueList = (IPromptValueList)newObject;
            return newObject;
        }

        /* Rebuilds the range from the deserialized list of four values.
        */
        public void endElement(String eleName, Map<Object, Object> objState)
        {
            // The four values are turned back into a full range through the same factory used for
            // new ranges, then copied onto this object. The list is cleared afterwards, so a later
            // endElement call does not rebuild it again.
            if (rangeValueList != null)
            {
                if (rangeValueList != null && rangeValueList.size() == 4)
                {
                    IDiscrete startValue = (IDiscrete)rangeValueList.get(0);
                    IDiscrete endValue = (IDiscrete)rangeValueList.get(1);
                    CRPromptValue.Range otherRange = Range.fromStartAndEndValues(
                        startValue,
                        endValue,
                        ((IBoolean)rangeValueList.get(2)).getBooleanValue(),
                        ((IBoolean)rangeValueList.get(3)).getBooleanValue());
                   
                    // A shallow copy is enough because the rebuilt range is discarded. It
                    // transfers the value, member flag, description and ancestors.
                    otherRange.copyTo(this, false);
                }
                else
                {
                    assert(false);
                } 
    
                rangeValueList = null;
            }
        }

    }
    

    /***************************************************************************************************************
     ****                                     XML Serialization
     ***************************************************************************************************************/

    public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean[] loaded) 
    {
        // Child objects are created through the class factory. The element name decides whether
        // the result becomes the ancestor list or a temporary row, and any other child is returned
        // without being stored.
        Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
        if (eleName.equals(XML_CRPROMPTVALUE_ANCESTORS))
            ancestors = (IPromptValueList)newObject;
        
        if (eleName.equals(XML_CRPROMPTVALUE_ROW))
            deserializedRow = (ILOVInfo.IRow)newObject;    
        
        return newObject;
    }
    
    public void endElement(String eleName, Map<Object, Object> objState) 
    {
        // The description is recovered from the first description column of the saved row and
        // flattened. With no such column, the description becomes null.
        if (deserializedRow != null)
        {
            List<IPromptValue.IDiscrete> descriptionList = deserializedRow.getValuesFromDescriptionColumns();
            descriptionValue = descriptionList.isEmpty() ? null : getFlatNonMemberFormulaValue(descriptionList.get(0));
        }
    }

    public void readElement(String eleName, String val, Attributes attrs, Map<Object, Object> objState) 
    {
        if (eleName.equals(XML_CRPROMPTVALUE_VALUE)) 
        {
            // The text is parsed according to the concrete subclass's getPromptValueType, so the
            // subclass type decides how a saved value string is read back.
            value = ValueConverter.getNonMemberFormulaValue(getPromptValueType(), val);
        } 
        else if (eleName.equals(XML_CRPROMPTVALUE_MEMBER)) 
        { 
            isMemberValue = XMLConverter.getBooleanValue(val);
        }
        else if (eleName.equals(XML_CRPROMPTVALUE_CONSTANT)) 
        { 
            isConstant = XMLConverter.getBooleanValue(val);
        }
    }

    /** 
     * Get the prompt value type of the object.
     * 
     * @return the prompt value type
     */
    public PromptValueType getPromptValueType() 
    {
        // The base class has no type. Discrete subclasses override this method, and readElement
        // depends on their overrides.
        return null;
    }

    public final void save(XMLWriter writer, XMLSerializationContext ctxt) 
            throws IOException 
    {
        // The element name comes from the runtime class name, so renaming a subclass changes the
        // XML it writes.
        String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
        Properties attrs = SerializationHelper.getHeaderAttributes(sTypeName);
        writer.writeStartElement(sTypeName, attrs);
        saveContents(writer, ctxt);
        writer.writeEndElement(sTypeName);
    }

    public final void save(XMLWriter writer, String tag, XMLSerializationContext ctxt) 
            throws IOException 
    {
        // This overload writes the caller's tag as an object element and then writes the same
        // contents as the other save method.
        writer.writeStartObjectElement(tag, "2", this, ctxt);
        saveContents(writer, ctxt);
        writer.writeEndElement(tag);
    }

    public void saveContents(XMLWriter writer, XMLSerializationContext ctxt)
            throws IOException 
    {
        // The cast to IDiscrete holds for every class that reaches this point, because Range and
        // ConditionRange override saveContents.
        writer.writeTextElement(XML_CRPROMPTVALUE_VALUE, ValueConverter.getIValueString((IDiscrete)this), null);

        if (ancestors != null)
            writer.writeObjectElement(ancestors, XML_CRPROMPTVALUE_ANCESTORS, ctxt);
        
        // The description is written only inside the row. When row serialization is switched off,
        // it is lost on reload.
        if (isRowSerializable)
            writer.writeObjectElement(makeRowForSerialization(), XML_CRPROMPTVALUE_ROW, ctxt);
        
        // The member and constant flags are always written last, whatever the subclass.
        writer.writeBooleanElement(XML_CRPROMPTVALUE_MEMBER, isMemberValue, null);
        
        writer.writeBooleanElement(XML_CRPROMPTVALUE_CONSTANT, isConstant, null);
    }

    public final void startElement(String eleName, Map<Object, Object> objState, Attributes attrs) {}

    public final Object clone(boolean deepClone) 
    {
        // The flat value picks the matching subclass through the factory, which must return a new
        // object and no shared constant, because copyTo then overwrites its fields.
        CRPromptValue promptValue = (CRPromptValue)fromFormulaValue(value, true);

        this.copyTo(promptValue, deepClone);
        
        return promptValue;
    }

    /**
     * Exactly four fields are copied: value, member flag, description and ancestors. The ancestors
     * list is copied only when deepCopy is true and a list exists; otherwise the same reference is
     * shared.
     */
    public final void copyTo(Object destObject, boolean deepCopy) 
    {
        CRPromptValue destPromptValue = (CRPromptValue) destObject;
        destPromptValue.value = this.value;
        destPromptValue.isMemberValue = this.isMemberValue;
        destPromptValue.descriptionValue = this.descriptionValue;
        if (deepCopy && ancestors != null)
        {
            destPromptValue.ancestors = ancestors.copy();
        }
        else
        {
            destPromptValue.ancestors = this.ancestors;
        }
    }

    // Compares both the prompt values and their ancestors.
    public boolean hasContent(Object obj)
    {
        // Content equality requires equal prompt values as judged by PromptingUtils, together with
        // equal ancestor lists.
        return PromptingUtils.equalPromptValues(this, obj) && hasSameAncestors(obj);
     }

    private boolean hasSameAncestors(Object obj)
    {
        IPromptValueList objAncestors = new PromptValueList();
        if (obj instanceof IDiscrete)
            objAncestors.addAll(((IDiscrete) obj).getAncestors());
        // A null ancestor list here matches only an object with no ancestors. An object that is
        // not IDiscrete counts as having an empty list.
        return ancestors == null ? objAncestors.isEmpty() : ancestors.hasContent(objAncestors);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The runtime classes must match exactly, so a Str never equals a Number even when both
        // are null inside.
        if (getClass() != obj.getClass())
            return false;
        
        CRPromptValue other = (CRPromptValue) obj;
        // Equality compares ancestors, description, member flag and value. isConstant is not
        // compared, so a constant equals a new object with the same contents.
        if (ancestors == null)
        {
            if (other.ancestors != null)
                return false;
        }
        else if (!ancestors.equals(other.ancestors))
            return false;
        
        if (descriptionValue == null)
        {
            if (other.descriptionValue != null)
                return false;
        }
        else if (!descriptionValue.equals(other.descriptionValue))
            return false;
        
        if (isMemberValue != other.isMemberValue)
            return false;
        
        if (value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!value.equals(other.value))
            return false;
        
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ancestors == null) ? 0 : ancestors.hashCode());
        result = prime * result + ((descriptionValue == null) ? 0 : descriptionValue.hashCode());
        // The constants 1231 and 1237 match java.lang.Boolean.hashCode. The hash uses the same
        // four fields as equals, which keeps the two consistent.
        result = prime * result + (isMemberValue ? 1231 : 1237);
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // The output is for debugging only. It prints the four fields that equals compares.
        return 
            "CRPromptValue [value=" + value + 
            ", isMemberValue=" + isMemberValue + 
            ", descriptionValue=" + descriptionValue +
            ", ancestors=" + ancestors + "]";
    }

    /**
     * ConditionRange pairs a range with a comparison condition. Its value holds the
     * ConditionRangeValue, while m_Range and m_RangeCondition keep the prompt-level parts for
     * getRange, saving and comparison.
     */
    public static final class ConditionRange extends CRPromptValue implements IConditionRange
    {
        /*
         * The range for the ConditionRange
         */
        IRange m_Range = null;
        
        /*
         * The type of condition for the ConditionRange
         */
        ConditionRangeValue.RangeCondition m_RangeCondition = 
            ConditionRangeValue.RangeCondition.Equal;

        // XML tags used in serialization
        private static String XML_CRPROMPTVALUE_RANGE = "Range";
        /**
         * These element names must match between saveContents, readElement and createMember.
         */
        private static String XML_CRPROMPTVALUE_RANGECONDITION = "RangeCondition";
        
        /**
         * Creates a CRPromptValue.ConditionRange from a CRPromptValue.Range and a range condition.
         * The Range for ConditionRanges with conditions other than Between or NotBetween do NOT
         * have an end value.
         */
        public static CRPromptValue.ConditionRange fromRangeAndCondition
            (IRange range,
             ConditionRangeValue.RangeCondition rangeCondition)
        {
            // For conditions other than Between and NotBetween, only the start is kept, as an
            // inclusive start with an open end. For example, Equal applied to [5..9] stores a
            // range from 5 with no end. This trimming happens in both the RangeValue and the
            // IRange.
            IRange newRange = range;
            // The range is converted without ancestors, so the stored ConditionRangeValue is flat
            // apart from member wrapping.
            RangeValue rangeValue = range == null ? null :
                (RangeValue) convertToFormulaValue(range, true);

            if (    rangeValue != null && 
                    rangeCondition != ConditionRangeValue.RangeCondition.Between &&
                    rangeCondition != ConditionRangeValue.RangeCondition.NotBetween)
            {

                rangeValue = RangeValue.fromStartAndEndValues(rangeValue.getStartValue(), null, true, false);
                newRange = CRPromptValue.Range.fromStartAndEndValues(
                    range == null ? null : range.getStartValue(), null, true, false);
            }
            
            ConditionRangeValue conditionRangeValue = ConditionRangeValue.fromRangeValueAndRangeCondition
                                                      (rangeValue, rangeCondition);
            
            // The condition and the possibly trimmed range are stored beside the value. They are
            // the data that getRange, getRangeCondition and saveContents use.
            ConditionRange conditionRange = new ConditionRange(conditionRangeValue);
            conditionRange.m_Range = newRange;
            conditionRange.m_RangeCondition = rangeCondition;
            return conditionRange;
        }
        
        public ConditionRange()
        {
            
        }
        
        ConditionRange(ConditionRangeValue value)
        {
            super(value);
            // The assertion runs after super(value), so a null value would already have produced a
            // ConditionRange with a null value.
            assert(value != null);
        }

        /**
         * Retrurns true if condition is Between or NotBetween as defined by values in
         * {@link ConditionRangeValue.RangeCondition}
         */
        public boolean isBetweenCondition()
        {
            return    m_RangeCondition == ConditionRangeValue.RangeCondition.Between
                   || m_RangeCondition == ConditionRangeValue.RangeCondition.NotBetween;
        }
        
        /**
         * Checks if the ConditionRange has all value, and therefore usable as a prompt value
         * @return true if a value is not null. For between condition range, the end value as
         * to be non null as well.
         */
        public boolean isValidValue()
        {
            // A ConditionRange is usable only when its range has a start that is not the Null
            // representation. Between and NotBetween also need such an end.
            if ((m_Range == null)||
                (m_Range.getStartValue() == null) ||
                (m_Range.getStartValue().isNull())) 
                return false;
            
            if (this.isBetweenCondition())
            {
                if ((m_Range.getEndValue() == null) ||
                    (m_Range.getEndValue().isNull()))
                    return false;
            }
            
            return true;
        }

        /**
         * The type comes from the stored range rather than the condition value, so m_Range must be
         * set before this is called.
         */
        @Override        
        public PromptValueType getPromptValueType()
        {
            // Get the prompt value type from the Range.  We do this instead of just using
            // the RangeValue type in case the ConditionRange's start value was null.
            
            return m_Range.getPromptValueType();
        }
        
     
        @Override
        public void saveContents(XMLWriter writer, XMLSerializationContext ctxt)
                throws IOException 
        {
            // Only the range and the condition's int code are written. The ConditionRangeValue is
            // rebuilt from them in endElement.
            writer.writeObjectElement(m_Range, XML_CRPROMPTVALUE_RANGE, ctxt);
            writer.writeIntElement(XML_CRPROMPTVALUE_RANGECONDITION, m_RangeCondition.value(), null);
        }
        
        // Compares the range and the range condition.
        @Override
        public final boolean hasContent(Object obj)
        {
            // Only another ConditionRange can match. The ranges are compared with PromptingUtils,
            // and the conditions must be identical.
            if (! (obj instanceof ConditionRange))
            return false;
            
            if (! (PromptingUtils.equalPromptValues(m_Range, ((ConditionRange)obj).m_Range)))
                return false;

            return (m_RangeCondition == ((ConditionRange)obj).m_RangeCondition);
        }

        // Deserialization
        @Override
        public final void readElement(String eleName, String val, Attributes attrs, Map<Object, Object> objState) 
        {
            if (eleName.equals(XML_CRPROMPTVALUE_RANGECONDITION)) {
                // The int code written by saveContents is mapped back with RangeCondition.fromInt.
                m_RangeCondition = ConditionRangeValue.RangeCondition.fromInt(XMLConverter.getInt(val));
            }
        }

        @Override
        public final Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean[] loaded) 
        {
            Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
            // The saved Range child becomes m_Range, and any other child is created but not
            // stored.
            if (eleName.equals(XML_CRPROMPTVALUE_RANGE))
                m_Range = (IRange)newObject;
            return newObject;
        }
        
        @Override
        public void endElement(String eleName, Map<Object, Object> objState) 
        {
            // The value and description are rebuilt from the read range and condition. copyTo does
            // not touch m_Range or m_RangeCondition, which already hold the values read from XML.
            if (m_Range != null)
            {
                    CRPromptValue.ConditionRange otherConditionRange =  
                        ConditionRange.fromRangeAndCondition(m_Range, m_RangeCondition);
                             
                    otherConditionRange.copyTo(this, false);
            }
        }
            
        /***************************************************************************************************************
         ****                               Implementation of the  IConditionRange Interface
         ***************************************************************************************************************/

        /**
         * Returns the Range related to this ConditionRange
         * @return range or null
         */
        public IRange getRange()
        {
            return m_Range;
        }
        
        /**
         * Returns the range condition.
         */
        public int getRangeCondition()
        {
            // The condition is exposed as its int code. convertToFormulaValue turns it back into a
            // RangeCondition with fromInt.
            return m_RangeCondition.value();
        }
    }
}
