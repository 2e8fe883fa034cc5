/*
 * Pairs a parameter range value with a comparison condition, building on ParameterFieldValue so
 * that copying, comparing and XML reading and writing each run the base step first and then handle
 * this class's two fields. A new instance starts with a fresh ParameterFieldRangeValue and the
 * Equal condition. On write, saveContents emits the base content, then the range value as a nested
 * RangeValue object and the condition as an integer RangeCondition element. On read, createMember
 * rebuilds the nested range value, and readElement turns the integer back into a condition through
 * fromInt. Both text methods join the range value's text with the condition's text.
 */
package com.dranetor.sdk.occa.report.data;

import com.dranetor.client.helper.CloneUtil;
import com.dranetor.client.helper.XMLSerializationHelper;
import com.dranetor.reports.common.value.ConditionRangeValue;
import com.dranetor.sdk.occa.report.lib.IClone;
import com.dranetor.sdk.occa.report.lib.ReportSDKClassCastException;
import com.dranetor.xml.serialization.ClassFactory;
import com.dranetor.xml.serialization.IXMLSerializable;
import com.dranetor.xml.serialization.XMLConverter;
import com.dranetor.xml.serialization.XMLSerializationContext;
import com.dranetor.xml.serialization.XMLWriter;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * Implements the IParameterFieldConditionRangeValue interface.
 */
public class ParameterFieldConditionRangeValue extends ParameterFieldValue implements IParameterFieldConditionRangeValue, IClone
{
    /**
     * Initializes a new instance of ParameterFieldConditionRangeValue by copying from another ParameterFieldConditionRangeValue object.
     */
    public ParameterFieldConditionRangeValue(IParameterFieldConditionRangeValue src)
    {
        // Field initializers have already run, so the defaults are replaced by a deep copy of src;
        // src must not be null.
        src.copyTo(this, true);
    }


    /**
     * Initializes a new instance of the ParameterFieldConditionRangeValue class.
     */
    public ParameterFieldConditionRangeValue()
    {
    }


    /**
     * Creates a copy of the object.
     *
     * @param deepClone If true, the range value is cloned as well.
     *
     * @return A copy of the caller
     */
    public Object clone(boolean deepClone)
    {
        // Always builds this exact class, not the runtime subclass, and fills it through copyTo.
        IParameterFieldConditionRangeValue parameterFieldConditionRangeValue = new ParameterFieldConditionRangeValue();
        copyTo(parameterFieldConditionRangeValue, deepClone);
        return parameterFieldConditionRangeValue;
    }


    /**
     * Creates a pretty-print version of this object's data.
     */
    public String computeText()
    {
        StringBuffer sb = new StringBuffer();
        // The range value is rendered by the inherited toComputeText, followed by the
        // RangeCondition label, a colon and the condition's own string.
        sb.append(toComputeText(m_RangeValue));
        sb.append(XML_TAG_RANGECONDITION + ":");
        sb.append(m_RangeCondition.toString());
        return sb.toString();
    }


    /**
     * Copies all properties of the object to another object.
     *
     * @param destObject Any object that implements IParameterFieldConditionRangeValue.
     * @param deepCopy If true, the range value is cloned; otherwise it is shared.
     */
    public void copyTo(Object destObject, boolean deepCopy)
    {
        // The base copy runs before this class's type check, so whatever the base checks and
        // writes happens first.
        super.copyTo(destObject, deepCopy);

        if (!(destObject instanceof IParameterFieldConditionRangeValue))
        {
            throw new ReportSDKClassCastException("CRSDK00002644");
        }
        IParameterFieldConditionRangeValue destParameterFieldConditionRangeValue = (IParameterFieldConditionRangeValue) destObject;
        // The condition object is handed over directly in both modes; only the range value differs
        // between a deep and a shallow copy.
        destParameterFieldConditionRangeValue.setRangeCondition(m_RangeCondition);
        if (deepCopy)
        {
            // A deep copy gives the destination its own range value via clone(true), so later
            // edits to one side's range value do not reach the other; this needs m_RangeValue to
            // be non-null.
            destParameterFieldConditionRangeValue.setRangeValue((IParameterFieldRangeValue) m_RangeValue.clone(true));
        }
        else
        {
            destParameterFieldConditionRangeValue.setRangeValue(m_RangeValue);
        }
    }


    public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map objState, boolean[] bLoaded)
    {
        Object newObj = ClassFactory.createObject(attrs, ctxt, bLoaded);
        if (eleName.equals(XML_TAG_RANGEVALUE) && newObj != null)
        {
            // Only the RangeValue child replaces the current range value, and the cast requires
            // the created object to implement IParameterFieldRangeValue.
            m_RangeValue = (IParameterFieldRangeValue) newObj;
        }

        return newObj;
    }


    /**
     * Provides a displayable string representation of the ParameterFieldConditionRangeValue
     *
     * @param locale Locale used to format values.
     *
     * @return A string representation of the object.
     */
    public String displayText(Locale locale)
    {
        StringBuffer sb = new StringBuffer();
        // The range itself is formatted by the range value using the given locale, while the
        // condition part comes from toString and does not receive the locale.
        sb.append(m_RangeValue.displayText(locale));
        sb.append(":");
        sb.append(m_RangeCondition.toString());
        return sb.toString();
    }


    public void endElement(String eleName, Map objState)
    {
    }


    /**
     * Gets the range value.
     *
     * @return The range value.
     */
    public IParameterFieldRangeValue getRangeValue()
    {
        return m_RangeValue;
    }


    /**
     * Gets the range condition.
     *
     * @return The range condition.
     */
    public ConditionRangeValue.RangeCondition getRangeCondition()
    {
        return m_RangeCondition;
    }


    /**
     * Gets the range condition value.
     *
     * @return The range condition value.
     */
    public int getRangeConditionValue()
    {
        // Returns the numeric form of the condition, the same number that saveContents writes and
        // that setRangeConditionValue accepts.
        return m_RangeCondition.value();
    }


    /**
     * Sets the range value.
     *
     * @param rangeValue Range value object.
     */
    public void setRangeValue(IParameterFieldRangeValue rangeValue)
    {
        m_RangeValue = rangeValue;
    }


    /**
     * Sets the range condition.
     *
     * @param rangeCondition Range condition.
     */
    public void setRangeCondition(ConditionRangeValue.RangeCondition rangeCondition)
    {
        m_RangeCondition = rangeCondition;
    }


    /**
     * Sets the range condition value.
     *
     * @param rangeConditionValue Range condition value.
     */
    public void setRangeConditionValue(int rangeConditionValue)
    {
        // The integer is mapped through RangeCondition.fromInt, the same conversion that
        // readElement uses for the RangeCondition element.
        m_RangeCondition = ConditionRangeValue.RangeCondition.fromInt(rangeConditionValue);
    }


    /**
     * Compares two ParameterFieldConditionRangeValues and returns true if they are identical.
     *
     * @param srcParameterFieldConditionRangeValue Object with which to compare.
     *
     * @return True if the two ParameterFieldConditionRangeValues are identical, otherwise false.
     */
    public boolean hasContent(Object srcParameterFieldConditionRangeValue)
    {
        // Full comparison, description included, done by delegating with ignoreDescription set to
        // false.
        return hasContent(srcParameterFieldConditionRangeValue, false);
    }


    /**
     * Compares two ParameterFieldConditionRangeValues and returns true if they are identical except for the description string.
     *
     * @param srcParameterFieldConditionRangeValue Object with which to compare.
     * @param ignoreDescription	If true, compare everything but the description.
     *
     * @return True if the two ParameterFieldConditionRangeValues are identical, otherwise false.
     */
    public boolean hasContent(Object srcParameterFieldConditionRangeValue, boolean ignoreDescription)
    {
        if (srcParameterFieldConditionRangeValue == null)
        {
            return false;
        }

        if (!(srcParameterFieldConditionRangeValue instanceof IParameterFieldConditionRangeValue))
        {
            return false;
        }
        IParameterFieldConditionRangeValue parameterFieldConditionRangeValue = (IParameterFieldConditionRangeValue) srcParameterFieldConditionRangeValue;

        // The flag is passed only to the base comparison, where the description is handled; this
        // class's own two fields are compared either way.
        if (!super.hasContent(parameterFieldConditionRangeValue, ignoreDescription))
        {
            return false;
        }

        // Range values are compared by content through CloneUtil.
        if (!CloneUtil.hasContent(m_RangeValue, parameterFieldConditionRangeValue.getRangeValue()))
        {
            return false;
        }

        // The condition is compared by identity with !=, not with equals.
        if (m_RangeCondition != parameterFieldConditionRangeValue.getRangeCondition())
        {
            return false;
        }

        return true;
    }


    public void readElement(String eleName, String sVal, Attributes attrs, Map objState)
    {
        // -- base class's read element
        super.readElement(eleName, sVal, attrs, objState);
        // -- declared in this class
        if (eleName.equals(XML_TAG_RANGECONDITION))
        {
            // The element text is parsed as an integer and mapped through fromInt, mirroring the
            // int that saveContents writes.
            m_RangeCondition = ConditionRangeValue.RangeCondition.fromInt(XMLConverter.getInt(sVal));
        }
    }


    public void save(XMLWriter writer, XMLSerializationContext ctxt) throws java.io.IOException
    {
        String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
        Properties attrs = XMLSerializationHelper.getHeaderAttributes(sTypeName);
        // The root tag is fixed, while the header attributes follow the runtime class name.
        writer.writeStartElement("CrystalReports.ParameterFieldConditionRangeValue", attrs);
        saveContents(writer, ctxt);
        writer.writeEndElement("CrystalReports.ParameterFieldConditionRangeValue");
    }


    public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt) throws java.io.IOException
    {
        // Nested form: the caller supplies the tag and the writer emits the object header.
        writer.writeStartObjectElement(sTag, "2", this, ctxt);
        saveContents(writer, ctxt);
        writer.writeEndElement(sTag);
    }


    public void saveContents(XMLWriter writer, XMLSerializationContext ctxt) throws java.io.IOException
    {
        // -- base class's saveContents
        super.saveContents(writer, ctxt);

        // -- declared in this class
        writer.writeObjectElement((IXMLSerializable) m_RangeValue, XML_TAG_RANGEVALUE, ctxt);
        // Child order is base content, then RangeValue, then RangeCondition; the range value must
        // implement IXMLSerializable for the cast above.
        writer.writeIntElement(XML_TAG_RANGECONDITION, m_RangeCondition.value(), null);
    }


    public void startElement(String eleName, Map objState, Attributes attrs)
    {
    }


    /**
     * Defaults to a fresh ParameterFieldRangeValue, so a new instance already has a range value to
     * display, copy and save.
     */
    private IParameterFieldRangeValue m_RangeValue = new ParameterFieldRangeValue();
    /**
     * Starts as Equal until it is set through a setter, through copyTo or by the RangeCondition
     * XML element.
     */
    private ConditionRangeValue.RangeCondition m_RangeCondition = ConditionRangeValue.RangeCondition.Equal;
    private static final String XML_TAG_RANGEVALUE = "RangeValue";
    private static final String XML_TAG_RANGECONDITION = "RangeCondition";
}
