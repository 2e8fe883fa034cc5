/*
 * Holds the definition and values of one report parameter: its value type, flags, the default,
 * current, initial and preset value lists, minimum and maximum bounds, list-of-values info and
 * prerequisite names. It carries all of these through copying, content comparison and XML load and
 * save. Values that arrive as strings are converted to the parameter's value type with the
 * platform DateFormat styles or the Boolean and Double constructors. Default, initial, preset and
 * bound values are converted when set, while current values are converted lazily on the next read.
 * An int usage bitmask backs several boolean properties, and nested wrapper classes expose the
 * prompt text and default-value texts for translation.
 */
package com.dranetor.sdk.occa.report.data;

import com.torvevia.lov.ILOVInfo;
import com.torvevia.prompting.objectmodel.common.IPromptInfo;
import com.torvevia.prompting.objectmodel.common.RangeInfoFactory;
import com.dranetor.client.helper.CloneUtil;
import com.dranetor.client.helper.XMLSerializationHelper;
import com.dranetor.sdk.occa.report.definition.ITranslatable;
import com.dranetor.sdk.occa.report.definition.ITranslatableChild;
import com.dranetor.sdk.occa.report.definition.ITranslatableParent;
import com.dranetor.sdk.occa.report.definition.ITranslatableResource;
import com.dranetor.sdk.occa.report.definition.TranslatableStringId;
import com.dranetor.sdk.occa.report.lib.ClonableList;
import com.dranetor.sdk.occa.report.lib.IClone;
import com.dranetor.sdk.occa.report.lib.ReportSDKClassCastException;
import com.dranetor.sdk.occa.report.lib.ReportSDKIllegalArgumentException;
import com.dranetor.sdk.occa.report.lib.Strings;
import com.dranetor.xml.serialization.IXMLSerializable;
import com.dranetor.xml.serialization.XMLConverter;
import com.dranetor.xml.serialization.XMLSerializationContext;
import com.dranetor.xml.serialization.XMLWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;

public class ParameterField
  extends Field
  implements IParameterField, IClone, ITranslatable, ITranslatableParent, ITranslatableResource
{
  private static final String XML_TAG_ISOPTIONALPROMPT = "IsOptionalPrompt";
  private static final String XML_TAG_LOVINFO = "LOVInfo";
  private static final String XML_TAG_INITIALVALUESFUNCTION = "IntialValuesFunction";
  private static final String XML_TAG_PROMPTTOUSER = "PromptToUser";
  private static final String XML_TAG_ISDATAFOUNDATIONPARAMETER = "IsDataFoundationParameter";
  private static final String XML_TAG_ALLOWHIERARCHYVALUES = "AllowHierarchyValues";
  private static final String XML_TAG_KEEPLASTVALUESELECTED = "KeepLastValueSelected";
  private static final String XML_TAG_DIRECTPREREQUISITES = "DirectPrerequisites";
  private static final String XML_TAG_PRECISION = "precision";
  private static final String XML_TAG_PRESETVALUES = "presetValues";
  private static final String XML_TAG_RANGEINFO = "RangeInfo";
  private static final String XML_TAG_ISCONDITIONRANGE = "IsConditionRange";
  /**
   * Styles are tried in order from SHORT to FULL by the parse helpers, using the default locale of
   * DateFormat's factory methods; each helper returns the first style that accepts the whole
   * string.
   */
  private static final int[] DATETIME_FORMATS = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
  private IField m_BrowseField = null;
  private Values m_DefaultValues = null;
  private Values m_CurrentValues = null;
  private boolean m_AllowMultiValue = false;
  private String m_ReportName = null;
  /**
   * setParameterType maps null back to this default, and any other type also sets usage bit 0x20.
   */
  private ParameterFieldType m_ParameterType = ParameterFieldType.reportParameter;
  private boolean m_AllowNullValue = false;
  private IParameterFieldDiscreteValue m_MinimumValue = null;
  private IParameterFieldDiscreteValue m_MaximumValue = null;
  private String m_EditMask = null;
  private boolean m_AllowCustomCurrentValues = true;
  private ParameterSortOrder m_DefaultValueSortOrder = ParameterSortOrder.noSort;
  private ParameterSortMethod m_DefaultValueSortMethod = ParameterSortMethod.basedOnValue;
  private ParameterValueRangeKind m_ValueRangeKind = ParameterValueRangeKind.discrete;
  private ParameterDefaultValueDisplayType m_DefaultValueDisplayType = ParameterDefaultValueDisplayType.displayDescriptionAndValue;
  private boolean m_IsOptionalPrompt = false;
  private boolean m_IsConditionRange = false;
  /**
   * Becomes false when setCurrentValues stores a list, and true again once getCurrentValues has
   * converted it. It starts true because no current list exists yet.
   */
  private boolean m_CurrentValuesConverted = true;
  /**
   * Bit set read and written by the panel and parameter-kind accessors: 0x8 shown on panel, 0x10
   * editable on panel, 0x20 read by getIsDataParameter, 0x40 read by getIsLinkedParameter.
   */
  private int m_Usage = 0;
  private boolean m_IsAutoCreated = false;
  private Values m_InitialValues = null;
  private Values presetValues = null;
  private ILOVInfo lovInfo = null;
  private boolean promptToUser = true;
  private ParameterInitialValuesFunction initialValuesFunction = null;
  private boolean allowHierarchyValues = false;
  private boolean keepLastValueSelected = true;
  /**
   * Null means prerequisite information is unavailable, as getIsPrerequisiteInfoAvailable reports.
   * An empty list means the information is available and there are no prerequisites.
   */
  private List<String> directPrerequisiteParameterNames = new Strings();
  private int precision = 0;
  /**
   * Goes through the same factory call that setRangeInfo uses. saveContents calls getID on it with
   * no null check.
   */
  private IPromptInfo.IRangeInfo rangeInfo = RangeInfoFactory.getNonNullRangeInfo(null);
  
  public ParameterField(IParameterField src)
  {
    // Delegates to the source's copyTo with a deep copy, so which properties arrive is decided by
    // the source's implementation; for a ParameterField source that is the copyTo below.
    src.copyTo(this, true);
  }
  
  public ParameterField() {}
  
  /**
   * Creates an empty instance and fills it through copyTo, so clone and copyTo always transfer the
   * same set of properties.
   */
  public Object clone(boolean deepClone)
  {
    ParameterField copy = new ParameterField();
    copyTo(copy, deepClone);
    return copy;
  }
  
  /**
   * Converts string payloads in place. A discrete value has its single value converted, and a
   * range value has its begin and end converted separately. Values that are null or already
   * non-string, and all values of a string- or unknown-typed parameter, are left alone, so
   * repeated calls on the same value are harmless.
   */
  private void convertValueType(IValue v)
  {
    if (v instanceof IParameterFieldDiscreteValue)
    {
      IParameterFieldDiscreteValue dv = (IParameterFieldDiscreteValue)v;
      Object o = dv.getValue();
      if ((o != null) && (o instanceof String) && (getType() != FieldValueType.stringField) && 
        (getType() != FieldValueType.unknownField)) {
        dv.setValue(convertValueType((String)o));
      }
    }
    else if (v instanceof IParameterFieldRangeValue)
    {
      IParameterFieldRangeValue rv = (IParameterFieldRangeValue)v;
      
      Object o = rv.getBeginValue();
      if ((o != null) && (o instanceof String) && (getType() != FieldValueType.stringField) && 
        (getType() != FieldValueType.unknownField)) {
        rv.setBeginValue(convertValueType((String)o));
      }
      o = rv.getEndValue();
      if ((o != null) && (o instanceof String) && (getType() != FieldValueType.stringField) && 
        (getType() != FieldValueType.unknownField)) {
        rv.setEndValue(convertValueType((String)o));
      }
    }
  }
  
  /**
   * Chooses the conversion by the numeric code of getType(). Code 9 parses a date, 10 a time and
   * 15 a date-time. Code 8 builds a Boolean, where only "true" in any letter case gives true.
   * Codes 6 and 7 build a Double and throw NumberFormatException on non-numeric text. Every other
   * code, 11 and 26 included, returns the string unchanged.
   */
  private Object convertValueType(String val)
  {
    switch (getType().value())
    {
    case 9: 
      return parseDateString(val);
    case 10: 
      return parseTimeString(val);
    case 15: 
      return parseDateTimeString(val);
    case 8: 
      return new Boolean(val);
    case 6: 
    case 7: 
      return new Double(val);
    case 11: 
    case 26: 
      return val;
    }
    return val;
  }
  
  /**
   * Returns the first time-only parse that succeeds; if all four styles reject the string it
   * throws ReportSDKIllegalArgumentException.
   */
  private Date parseTimeString(String str)
  {
    for (int timeFormat : DATETIME_FORMATS) {
      try
      {
        return DateFormat.getTimeInstance(timeFormat).parse(str);
      }
      catch (ParseException ex) {}
    }
    throw new ReportSDKIllegalArgumentException("CRSDK00002643");
  }
  
  /**
   * Same strategy as parseTimeString, but with date-only formatters.
   */
  private Date parseDateString(String str)
  {
    for (int dateFormat : DATETIME_FORMATS) {
      try
      {
        return DateFormat.getDateInstance(dateFormat).parse(str);
      }
      catch (ParseException ex) {}
    }
    throw new ReportSDKIllegalArgumentException("CRSDK00002642");
  }
  
  /**
   * Makes at most twenty attempts: for each date style, the four combined date-time styles and
   * then that date style alone. A string with no time part can therefore still parse, at midnight
   * in the formatter's time zone.
   */
  private Date parseDateTimeString(String str)
  {
    // For each date style, try every time style first, then the date alone
    for (int dateFormat : DATETIME_FORMATS) {
      for (int timeFormat : DATETIME_FORMATS) {
        try
        {
          return DateFormat.getDateTimeInstance(dateFormat, timeFormat).parse(str);
        }
        catch (ParseException ex) {}
      }
      try
      {
        return DateFormat.getDateInstance(dateFormat).parse(str);
      }
      catch (ParseException ex) {}
    }
    throw new ReportSDKIllegalArgumentException("CRSDK00001946");
  }
  
  /**
   * Copies every parameter property into destObject after the inherited Field properties. With
   * deepCopy false, the browse field, default and current lists, LOV info and prerequisite list
   * are passed by reference. With deepCopy true, each one is copied into the destination's
   * existing object when CloneUtil.canCopyTo allows, and cloned otherwise.
   */
  public void copyTo(Object destObject, boolean deepCopy)
  {
    // The base copy runs before the type check, so a non-parameter destination receives the Field
    // properties and then the exception.
    super.copyTo(destObject, deepCopy);
    if (!(destObject instanceof IParameterField))
    {
      throw new ReportSDKClassCastException("CRSDK00001947");
    }
    if (destObject instanceof IParameterField)
    {
      IParameterField destParameterField = (IParameterField)destObject;
      // Precision, the converted flag, usage, the auto-created flag and LOV info are set only on
      // ParameterField destinations.
      if (destObject instanceof ParameterField) {
        ((ParameterField)destObject).setPrecision(this.precision);
      }
      destParameterField.setAllowMultiValue(this.m_AllowMultiValue);
      destParameterField.setAllowNullValue(this.m_AllowNullValue);
      destParameterField.setAllowCustomCurrentValues(this.m_AllowCustomCurrentValues);
      destParameterField.setIsOptionalPrompt(this.m_IsOptionalPrompt);
      destParameterField.setIsConditionRange(this.m_IsConditionRange);
      destParameterField.setReportName(this.m_ReportName);
      destParameterField.setEditMask(this.m_EditMask);
      // setParameterType may OR 0x20 into the destination's usage. That result is overwritten
      // later when setUsage copies this field's whole usage value.
      destParameterField.setParameterType(this.m_ParameterType);
      destParameterField.setDefaultValueSortOrder(this.m_DefaultValueSortOrder);
      destParameterField.setDefaultValueSortMethod(this.m_DefaultValueSortMethod);
      destParameterField.setValueRangeKind(this.m_ValueRangeKind);
      destParameterField.setDefaultValueDisplayType(this.m_DefaultValueDisplayType);
      if ((this.m_BrowseField != null) && (deepCopy)) {
        destParameterField.setBrowseField((IField)this.m_BrowseField.clone(deepCopy));
      } else {
        destParameterField.setBrowseField(this.m_BrowseField);
      }
      if ((this.m_DefaultValues != null) && (deepCopy))
      {
        // getDefaultValues on the destination creates its list if missing, so canCopyTo decides
        // between filling that list in place and replacing it with a clone.
        if (CloneUtil.canCopyTo(this.m_DefaultValues, destParameterField.getDefaultValues())) {
          this.m_DefaultValues.copyTo(destParameterField.getDefaultValues(), deepCopy);
        } else {
          destParameterField.setDefaultValues((Values)this.m_DefaultValues.clone(deepCopy));
        }
      }
      else {
        // On this path the destination stores this same list object, and setDefaultValues runs
        // type conversion on it.
        destParameterField.setDefaultValues(this.m_DefaultValues);
      }
      if ((this.m_CurrentValues != null) && (deepCopy))
      {
        if (CloneUtil.canCopyTo(this.m_CurrentValues, destParameterField.getCurrentValues())) {
          this.m_CurrentValues.copyTo(destParameterField.getCurrentValues(), deepCopy);
        } else {
          destParameterField.setCurrentValues((Values)this.m_CurrentValues.clone(deepCopy));
        }
      }
      else {
        // setCurrentValues marks the destination unconverted; the flag copy just below then
        // restores this field's state.
        destParameterField.setCurrentValues(this.m_CurrentValues);
      }
      if (destParameterField instanceof ParameterField)
      {
        ParameterField destField = (ParameterField)destParameterField;
        // This must come after the current-values transfer, because setCurrentValues has just
        // reset the destination's flag to false.
        destField.m_CurrentValuesConverted = this.m_CurrentValuesConverted;
        destField.setUsage(this.m_Usage);
      }
      if ((this.m_MinimumValue != null) && (deepCopy))
      {
        if (CloneUtil.canCopyTo(this.m_MinimumValue, destParameterField.getMinimumValue())) {
          this.m_MinimumValue.copyTo(destParameterField.getMinimumValue(), deepCopy);
        } else {
          destParameterField.setMinimumValue((IParameterFieldDiscreteValue)this.m_MinimumValue.clone(deepCopy));
        }
      }
      else {
        // Even on this path the object is not shared, because setMinimumValue stores a deep clone
        // of a non-null value.
        destParameterField.setMinimumValue(this.m_MinimumValue);
      }
      // The maximum goes through canCopyTo or clone whenever it is non-null, whatever deepCopy is;
      // if it is null, the destination's maximum is cleared.
      if (this.m_MaximumValue != null)
      {
        if (CloneUtil.canCopyTo(this.m_MaximumValue, destParameterField.getMaximumValue())) {
          this.m_MaximumValue.copyTo(destParameterField.getMaximumValue(), deepCopy);
        } else {
          destParameterField.setMaximumValue((IParameterFieldDiscreteValue)this.m_MaximumValue.clone(deepCopy));
        }
      }
      else {
        destParameterField.setMaximumValue(this.m_MaximumValue);
      }
      if (destParameterField instanceof ParameterField)
      {
        ((ParameterField)destParameterField).setIsAutoCreated(this.m_IsAutoCreated);
        if ((this.lovInfo != null) && (deepCopy)) {
          ((ParameterField)destParameterField).setLOVInfo((ILOVInfo)this.lovInfo.clone(true));
        } else {
          ((ParameterField)destParameterField).setLOVInfo(this.lovInfo);
        }
      }
      // setPresetValues clones a non-null list, so the destination gets its own copy on both paths.
      if ((this.presetValues != null) && (deepCopy)) {
        destParameterField.setPresetValues((Values)this.presetValues.clone(deepCopy));
      } else {
        destParameterField.setPresetValues(this.presetValues);
      }
      if ((this.m_InitialValues != null) && (deepCopy)) {
        destParameterField.setInitialValues((Values)this.m_InitialValues.clone(deepCopy));
      } else {
        // setInitialValues clones a non-null list, so the destination gets its own copy on this
        // path too.
        destParameterField.setInitialValues(this.m_InitialValues);
      }
      if (this.initialValuesFunction != null)
      {
        if (CloneUtil.canCopyTo(this.initialValuesFunction, destParameterField.getInitialValuesFunction())) {
          this.initialValuesFunction.copyTo(destParameterField.getInitialValuesFunction(), deepCopy);
        } else {
          destParameterField.setInitialValuesFunction(
            (ParameterInitialValuesFunction)this.initialValuesFunction.clone(deepCopy));
        }
      }
      else {
        destParameterField.setInitialValuesFunction(this.initialValuesFunction);
      }
      destParameterField.setPromptToUser(this.promptToUser);
      
      destParameterField.setKeepLastValueSelected(this.keepLastValueSelected);
      destParameterField.setAllowHierarchyValues(this.allowHierarchyValues);
      // If prerequisite info is available, the list is passed on; the destination's setter copies
      // its distinct names into the destination's own list. If it is unavailable, the destination
      // is switched to unavailable as well.
      if (getIsPrerequisiteInfoAvailable()) {
        if ((this.directPrerequisiteParameterNames != null) && (deepCopy)) {
          destParameterField.setDirectPrerequisiteParameterNames(
            (ClonableList)((IClone)this.directPrerequisiteParameterNames)
            .clone(deepCopy));
        } else {
          destParameterField.setDirectPrerequisiteParameterNames(this.directPrerequisiteParameterNames);
        }
      } else {
        destParameterField.setIsPrerequisiteInfoAvailable(false);
      }
      // The destination receives the same range-info object.
      destParameterField.setRangeInfo(this.rangeInfo);
    }
  }
  
  /**
   * Called during XML load for each child object element. The inherited createMember builds the
   * object, and this method stores it in the member named by the element; a null result leaves
   * that member untouched. DirectPrerequisites is the exception: null there makes prerequisite
   * info unavailable. Members are assigned directly rather than through setters, so loaded values
   * skip convertValueType and the current-values flag keeps its state.
   */
  public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map objState, boolean[] bLoaded)
  {
    Object newObj = super.createMember(eleName, attrs, ctxt, objState, bLoaded);
    if (eleName.equals("BrowseField"))
    {
      if (newObj != null) {
        this.m_BrowseField = (IField)newObj;
      }
    }
    else if (eleName.equals("DefaultValues"))
    {
      if (newObj != null) {
        this.m_DefaultValues = (Values)newObj;
      }
    }
    else if (eleName.equals("CurrentValues"))
    {
      if (newObj != null) {
        this.m_CurrentValues = (Values)newObj;
      }
    }
    else if (eleName.equals("MinimumValue"))
    {
      if (newObj != null) {
        this.m_MinimumValue = (IParameterFieldDiscreteValue)newObj;
      }
    }
    else if (eleName.equals("MaximumValue"))
    {
      if (newObj != null) {
        this.m_MaximumValue = (IParameterFieldDiscreteValue)newObj;
      }
    }
    else if (eleName.equals("InitialValues"))
    {
      if (newObj != null) {
        this.m_InitialValues = (Values)newObj;
      }
    }
    else if (eleName.equals(XML_TAG_LOVINFO))
    {
      if (newObj != null) {
        this.lovInfo = (ILOVInfo)newObj;
      }
    }
    else if (eleName.equals(XML_TAG_INITIALVALUESFUNCTION))
    {
      if (newObj != null) {
        this.initialValuesFunction = (ParameterInitialValuesFunction)newObj;
      }
    }
    else if (eleName.equals(XML_TAG_DIRECTPREREQUISITES))
    {
      this.directPrerequisiteParameterNames = (List)newObj;
    }
    else if ((eleName.equals(XML_TAG_PRESETVALUES)) && 
      (newObj != null)) {
      this.presetValues = (Values)newObj;
    }
    return newObj;
  }
  
  public boolean getAllowCustomCurrentValues()
  {
    return this.m_AllowCustomCurrentValues;
  }
  
  public boolean getAllowMultiValue()
  {
    return this.m_AllowMultiValue;
  }
  
  public boolean getAllowNullValue()
  {
    return this.m_AllowNullValue;
  }
  
  public IField getBrowseField()
  {
    return this.m_BrowseField;
  }
  
  /**
   * Never returns null, because an empty list is created on first use. After setCurrentValues, the
   * first call converts each entry to the parameter's type. An IllegalArgumentException during
   * conversion, such as NumberFormatException from a bad number, replaces the whole list with an
   * empty one. The finally block marks the list converted either way, so the conversion or the
   * fallback happens only once.
   */
  public Values getCurrentValues()
  {
    if (this.m_CurrentValues == null) {
      this.m_CurrentValues = new Values();
    }
    if (!this.m_CurrentValuesConverted) {
      try
      {
        int n = this.m_CurrentValues.size();
        for (int i = 0; i < n; i++)
        {
          Value v = (Value)this.m_CurrentValues.get(i);
          convertValueType(v);
        }
      }
      catch (IllegalArgumentException ex)
      {
        this.m_CurrentValues = new Values();
      }
      finally
      {
        this.m_CurrentValuesConverted = true;
      }
    }
    return this.m_CurrentValues;
  }
  
  public ParameterDefaultValueDisplayType getDefaultValueDisplayType()
  {
    return this.m_DefaultValueDisplayType;
  }
  
  public ParameterInitialValuesFunction getInitialValuesFunction()
  {
    return this.initialValuesFunction;
  }
  
  /**
   * Never returns null. The empty list created here is also what copyTo, hasContent and
   * getTranslatableChildren see when no defaults were set.
   */
  public Values getDefaultValues()
  {
    if (this.m_DefaultValues == null) {
      this.m_DefaultValues = new Values();
    }
    return this.m_DefaultValues;
  }
  
  public ParameterSortMethod getDefaultValueSortMethod()
  {
    return this.m_DefaultValueSortMethod;
  }
  
  public ParameterSortOrder getDefaultValueSortOrder()
  {
    return this.m_DefaultValueSortOrder;
  }
  
  /**
   * Returns a new ClonableList copy, so callers cannot change the stored names. The copy is empty
   * when info is unavailable; use getIsPrerequisiteInfoAvailable to tell that case from an empty
   * list.
   */
  public List<String> getDirectPrerequisiteParameterNames()
  {
    List<String> names = new ClonableList();
    if (this.directPrerequisiteParameterNames != null) {
      names.addAll(this.directPrerequisiteParameterNames);
    }
    return names;
  }
  
  public String getEditMask()
  {
    return this.m_EditMask;
  }
  
  public FieldKind getKind()
  {
    return FieldKind.parameterField;
  }
  
  public IParameterFieldDiscreteValue getMaximumValue()
  {
    return this.m_MaximumValue;
  }
  
  public IParameterFieldDiscreteValue getMinimumValue()
  {
    return this.m_MinimumValue;
  }
  
  public ParameterFieldType getParameterType()
  {
    return this.m_ParameterType;
  }
  
  public boolean getIsMemberField()
  {
    return getType() == FieldValueType.memberField;
  }
  
  public String getReportName()
  {
    return this.m_ReportName;
  }
  
  /**
   * Prefixes the name with a question mark and ignores the locale. For example, name "Region"
   * gives "?Region", and a null name gives "?".
   */
  public String getShortName(Locale locale)
  {
    String name = getName();
    
    int length = name != null ? name.length() : 0;
    StringBuilder shortName = new StringBuilder(length + 1);
    shortName.append("?");
    if (name != null) {
      shortName.append(name);
    }
    return shortName.toString();
  }
  
  public int getUsage()
  {
    return this.m_Usage;
  }
  
  public ParameterValueRangeKind getValueRangeKind()
  {
    return this.m_ValueRangeKind;
  }
  
  /**
   * Picks the effective values without creating lists. It returns the current values if they have
   * entries, or the empty current list when the prompt is optional and the list is flagged
   * no-value. Otherwise it returns the defaults if they are non-empty, and null if not. It reads
   * the current list directly, so pending conversion is not run here. Example: current list empty
   * and prompt not optional, defaults [10, 20] gives the defaults.
   */
  public Values getValues()
  {
    if (this.m_CurrentValues != null)
    {
      if (this.m_CurrentValues.size() > 0) {
        return this.m_CurrentValues;
      }
      if ((getIsOptionalPrompt()) && (this.m_CurrentValues.getIsNoValue())) {
        return this.m_CurrentValues;
      }
    }
    if ((this.m_DefaultValues != null) && (this.m_DefaultValues.size() > 0)) {
      return this.m_DefaultValues;
    }
    return null;
  }
  
  /**
   * Returns true only when every compared property matches the argument's. A null argument or one
   * that is not an IParameterField gives false, and the first mismatch returns false at once.
   */
  public boolean hasContent(Object srcParameterField)
  {
    if (srcParameterField == null) {
      return false;
    }
    if (!(srcParameterField instanceof IParameterField)) {
      return false;
    }
    IParameterField parameterField = (IParameterField)srcParameterField;
    if (!super.hasContent(parameterField)) {
      return false;
    }
    if (this.m_IsOptionalPrompt != parameterField.getIsOptionalPrompt()) {
      return false;
    }
    if (this.m_IsConditionRange != parameterField.getIsConditionRange()) {
      return false;
    }
    if (this.m_AllowMultiValue != parameterField.getAllowMultiValue()) {
      return false;
    }
    if (this.m_AllowNullValue != parameterField.getAllowNullValue()) {
      return false;
    }
    if (this.m_AllowCustomCurrentValues != parameterField.getAllowCustomCurrentValues()) {
      return false;
    }
    if (this.m_ParameterType != parameterField.getParameterType()) {
      return false;
    }
    if (this.m_DefaultValueSortOrder != parameterField.getDefaultValueSortOrder()) {
      return false;
    }
    if (this.m_DefaultValueSortMethod != parameterField.getDefaultValueSortMethod()) {
      return false;
    }
    if (this.m_ValueRangeKind != parameterField.getValueRangeKind()) {
      return false;
    }
    // A null report name on either side is compared as an empty string, so null and "" match.
    if (!CloneUtil.equalStrings(this.m_ReportName != null ? this.m_ReportName : "", parameterField.getReportName() != null ? parameterField.getReportName() : "")) {
      return false;
    }
    if (!CloneUtil.equalStrings(this.m_EditMask, parameterField.getEditMask())) {
      return false;
    }
    // getDefaultValues creates an empty list on both sides when one is missing, so a missing list
    // and an empty list compare equal, and both objects keep the new list afterwards.
    if (!CloneUtil.hasContent(getDefaultValues(), parameterField.getDefaultValues())) {
      return false;
    }
    // When this field has no current list, the other must report zero current values. Calling
    // getCurrentValues on the other side creates and converts its list as a side effect.
    if (this.m_CurrentValues != null)
    {
      if (!CloneUtil.hasContent(getCurrentValues(), parameterField.getCurrentValues())) {
        return false;
      }
    }
    else if (parameterField.getCurrentValues().size() != 0) {
      return false;
    }
    if (!CloneUtil.hasContent(this.m_BrowseField, parameterField.getBrowseField())) {
      return false;
    }
    if (!CloneUtil.hasContent(this.m_MinimumValue, parameterField.getMinimumValue())) {
      return false;
    }
    if (!CloneUtil.hasContent(this.m_MaximumValue, parameterField.getMaximumValue())) {
      return false;
    }
    // Usage and the auto-created flag are compared only when the argument is a ParameterField.
    if ((parameterField instanceof ParameterField) && 
      (this.m_Usage != ((ParameterField)parameterField).getUsage())) {
      return false;
    }
    if (this.m_DefaultValueDisplayType != parameterField.getDefaultValueDisplayType()) {
      return false;
    }
    if ((parameterField instanceof ParameterField) && 
      (this.m_IsAutoCreated != ((ParameterField)parameterField).getIsAutoCreated())) {
      return false;
    }
    if (this.precision != parameterField.getPrecision()) {
      return false;
    }
    if (!CloneUtil.hasContent(getPresetValues(), parameterField.getPresetValues())) {
      return false;
    }
    if (!CloneUtil.hasContent(getInitialValues(), parameterField.getInitialValues())) {
      return false;
    }
    if (!CloneUtil.hasContent(this.lovInfo, parameterField.getLOVInfo())) {
      return false;
    }
    if (!CloneUtil.hasContent(this.initialValuesFunction, parameterField.getInitialValuesFunction())) {
      return false;
    }
    if (this.keepLastValueSelected != parameterField.getIsKeepLastValueSelected()) {
      return false;
    }
    if (this.promptToUser != parameterField.getIsPromptToUser()) {
      return false;
    }
    if (this.allowHierarchyValues != parameterField.getIsAllowHierarchyValues()) {
      return false;
    }
    if (getIsPrerequisiteInfoAvailable() != parameterField.getIsPrerequisiteInfoAvailable()) {
      return false;
    }
    if (!CloneUtil.hasContent(getDirectPrerequisiteParameterNames(), parameterField.getDirectPrerequisiteParameterNames())) {
      return false;
    }
    if (!CloneUtil.equalObjects(this.rangeInfo, parameterField.getRangeInfo())) {
      return false;
    }
    return true;
  }
  
  public boolean getIsAllowHierarchyValues()
  {
    return this.allowHierarchyValues;
  }
  
  /**
   * Any parameter type other than reportParameter counts. saveContents writes this value, but
   * readElement has no case for it, so after a load it comes from ParameterType again.
   */
  public boolean getIsDataFoundationParameter()
  {
    return this.m_ParameterType != ParameterFieldType.reportParameter;
  }
  
  public boolean getIsKeepLastValueSelected()
  {
    return this.keepLastValueSelected;
  }
  
  public boolean getIsPromptToUser()
  {
    return this.promptToUser;
  }
  
  /**
   * Handles simple text elements during XML load, after the inherited handler; names it does not
   * match are ignored. Enum and usage strings go through their own parsers, and booleans and ints
   * through XMLConverter.
   */
  public void readElement(String eleName, String sVal, Attributes attrs, Map objState)
  {
    super.readElement(eleName, sVal, attrs, objState);
    if (eleName.equals("AllowMultiValue"))
    {
      this.m_AllowMultiValue = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals("ReportName"))
    {
      this.m_ReportName = sVal;
    }
    else if (eleName.equals("ParameterType"))
    {
      this.m_ParameterType = ParameterFieldType.from_string(sVal);
    }
    else if (eleName.equals("AllowNullValue"))
    {
      this.m_AllowNullValue = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals("EditMask"))
    {
      this.m_EditMask = sVal;
    }
    else if (eleName.equals("AllowCustomCurrentValues"))
    {
      this.m_AllowCustomCurrentValues = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals("DefaultValueSortOrder"))
    {
      this.m_DefaultValueSortOrder = ParameterSortOrder.from_string(sVal);
    }
    else if (eleName.equals("DefaultValueSortMethod"))
    {
      this.m_DefaultValueSortMethod = ParameterSortMethod.from_string(sVal);
    }
    else if (eleName.equals("ValueRangeKind"))
    {
      this.m_ValueRangeKind = ParameterValueRangeKind.from_string(sVal);
    }
    else if (eleName.equals("Usage"))
    {
      this.m_Usage = ParameterFieldUsage.parseUsage(sVal);
    }
    else if (eleName.equals("DefaultValueDisplayType"))
    {
      this.m_DefaultValueDisplayType = ParameterDefaultValueDisplayType.from_string(sVal);
    }
    else if (eleName.equals(XML_TAG_ISOPTIONALPROMPT))
    {
      this.m_IsOptionalPrompt = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals(XML_TAG_ISCONDITIONRANGE))
    {
      this.m_IsConditionRange = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals("EnablePromptWithDescriptionOnly"))
    {
      // The EnablePromptWithDescriptionOnly value is applied only while the display type is null.
      // When a display type is already set, from the initializer or a DefaultValueDisplayType
      // element, the element is ignored.
      if (this.m_DefaultValueDisplayType == null) {
        enablePromptWithDescriptionOnly(XMLConverter.getBooleanValue(sVal));
      }
    }
    else if (eleName.equals("IsAutoCreated"))
    {
      this.m_IsAutoCreated = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals(XML_TAG_ALLOWHIERARCHYVALUES))
    {
      this.allowHierarchyValues = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals(XML_TAG_KEEPLASTVALUESELECTED))
    {
      this.keepLastValueSelected = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals(XML_TAG_PROMPTTOUSER))
    {
      this.promptToUser = XMLConverter.getBooleanValue(sVal);
    }
    else if (eleName.equals(XML_TAG_PRECISION))
    {
      this.precision = XMLConverter.getInt(sVal);
    }
    else if (eleName.equals(XML_TAG_RANGEINFO))
    {
      // RangeInfo is stored as the integer id that saveContents writes, and the factory turns it
      // back into an object.
      this.rangeInfo = RangeInfoFactory.getRangeInfo(XMLConverter.getInt(sVal));
    }
  }
  
  /**
   * Writes this parameter as a root CrystalReports.ParameterField element whose header attributes
   * carry the XML form of the runtime class name.
   */
  public void save(XMLWriter writer, XMLSerializationContext ctxt)
    throws IOException
  {
    String sTypeName = XMLConverter.getXMLFromClassName(getClass().getName());
    
    Properties attrs = XMLSerializationHelper.getHeaderAttributes(sTypeName);
    writer.writeStartElement("CrystalReports.ParameterField", attrs);
    saveContents(writer, ctxt);
    writer.writeEndElement("CrystalReports.ParameterField");
  }
  
  /**
   * Writes this parameter as a nested object element named by sTag, with the content shared with
   * the root form.
   */
  public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt)
    throws IOException
  {
    writer.writeStartObjectElement(sTag, "2", this, ctxt);
    saveContents(writer, ctxt);
    writer.writeEndElement(sTag);
  }
  
  /**
   * Writes the inherited Field content first, then each parameter property in a fixed order.
   * readElement and createMember match elements by name, so tag names must stay the same on both
   * sides.
   */
  public void saveContents(XMLWriter writer, XMLSerializationContext ctxt)
    throws IOException
  {
    super.saveContents(writer, ctxt);
    if (this.m_BrowseField != null) {
      // Only a database browse field is written in full; any other browse field leaves an empty
      // BrowseField element.
      if (this.m_BrowseField instanceof IDBField) {
        ((IXMLSerializable)this.m_BrowseField).save(writer, "BrowseField", ctxt);
      } else {
        writer.writeStartElement("BrowseField", null);
        writer.writeEndElement("BrowseField");
      }
    }
    writer.writeBooleanElement("AllowMultiValue", this.m_AllowMultiValue, null);
    
    writer.writeObjectElement(this.m_DefaultValues, "DefaultValues", ctxt);
    // Forces any pending conversion, so the XML holds typed current values. The null guard keeps a
    // missing list from being created just to be written.
    if (this.m_CurrentValues != null) {
      getCurrentValues();
    }
    writer.writeObjectElement(this.m_CurrentValues, "CurrentValues", ctxt);
    
    writer.writeTextElement("ReportName", this.m_ReportName, null);
    writer.writeEnumElement("ParameterType", this.m_ParameterType, null);
    writer.writeBooleanElement("AllowCustomCurrentValues", this.m_AllowCustomCurrentValues, null);
    
    writer.writeBooleanElement("AllowNullValue", this.m_AllowNullValue, null);
    writer.writeTextElement("EditMask", this.m_EditMask, null);
    writer.writeObjectElement((IXMLSerializable)this.m_MinimumValue, "MinimumValue", ctxt);
    writer.writeObjectElement((IXMLSerializable)this.m_MaximumValue, "MaximumValue", ctxt);
    writer.writeEnumElement("DefaultValueSortOrder", this.m_DefaultValueSortOrder, null);
    writer.writeEnumElement("DefaultValueSortMethod", this.m_DefaultValueSortMethod, null);
    writer.writeEnumElement("ValueRangeKind", this.m_ValueRangeKind, null);
    // Usage is written as text from ParameterFieldUsage.parseUsage and read back through the
    // matching parseUsage overload.
    writer.writeTextElement("Usage", ParameterFieldUsage.parseUsage(this.m_Usage), null);
    writer.writeEnumElement("DefaultValueDisplayType", this.m_DefaultValueDisplayType, null);
    
    writer.writeBooleanElement(XML_TAG_ISOPTIONALPROMPT, this.m_IsOptionalPrompt, null);
    writer.writeBooleanElement(XML_TAG_ISCONDITIONRANGE, this.m_IsConditionRange, null);
    
    // Derived from the display type, so it is written for readers that look for it and never
    // stored separately.
    writer.writeBooleanElement("EnablePromptWithDescriptionOnly", isPromptWithDescriptionOnlyEnabled(), null);
    
    writer.writeBooleanElement("IsAutoCreated", this.m_IsAutoCreated, null);
    writer.writeObjectElement(this.m_InitialValues, "InitialValues", ctxt);
    writer.writeObjectElement(this.lovInfo, XML_TAG_LOVINFO, ctxt);
    writer.writeObjectElement(this.initialValuesFunction, XML_TAG_INITIALVALUESFUNCTION, ctxt);
    
    writer.writeBooleanElement(XML_TAG_PROMPTTOUSER, this.promptToUser, null);
    
    writer.writeBooleanElement(XML_TAG_ISDATAFOUNDATIONPARAMETER, getIsDataFoundationParameter(), null);
    
    writer.writeBooleanElement(XML_TAG_ALLOWHIERARCHYVALUES, this.allowHierarchyValues, null);
    
    writer.writeBooleanElement(XML_TAG_KEEPLASTVALUESELECTED, this.keepLastValueSelected, null);
    
    writer.writeIntElement(XML_TAG_PRECISION, this.precision, null);
    
    writer.writeObjectElement((IXMLSerializable)this.directPrerequisiteParameterNames, XML_TAG_DIRECTPREREQUISITES, ctxt);
    
    writer.writeObjectElement(this.presetValues, XML_TAG_PRESETVALUES, ctxt);
    
    writer.writeIntElement(XML_TAG_RANGEINFO, this.rangeInfo.getID(), null);
  }
  
  public void setAllowCustomCurrentValues(boolean allowCustomCurrentValues)
  {
    this.m_AllowCustomCurrentValues = allowCustomCurrentValues;
  }
  
  public void setAllowHierarchyValues(boolean allowHierarchyValues)
  {
    this.allowHierarchyValues = allowHierarchyValues;
  }
  
  public void setAllowMultiValue(boolean allowMultiValue)
  {
    this.m_AllowMultiValue = allowMultiValue;
  }
  
  public void setAllowNullValue(boolean allowNullValue)
  {
    this.m_AllowNullValue = allowNullValue;
  }
  
  public void setBrowseField(IField browseField)
  {
    this.m_BrowseField = browseField;
  }
  
  /**
   * Stores the caller's list object itself and leaves conversion to the next getCurrentValues.
   * Null clears the list, and the next getCurrentValues then creates an empty one.
   */
  public void setCurrentValues(Values currentValues)
  {
    if (currentValues != null)
    {
      this.m_CurrentValues = currentValues;
      this.m_CurrentValuesConverted = false;
    }
    else
    {
      this.m_CurrentValues = null;
    }
  }
  
  public void setDefaultValueDisplayType(ParameterDefaultValueDisplayType type)
  {
    this.m_DefaultValueDisplayType = type;
  }
  
  public void setInitialValuesFunction(ParameterInitialValuesFunction initialValuesFunction)
  {
    this.initialValuesFunction = initialValuesFunction;
  }
  
  /**
   * Stores the caller's list object itself and converts its entries in place right away, so the
   * caller's values change too. A parse failure is thrown to the caller with the new list already
   * stored.
   */
  public void setDefaultValues(Values defaultValues)
  {
    if (defaultValues != null)
    {
      this.m_DefaultValues = defaultValues;
      int n = this.m_DefaultValues.size();
      for (int i = 0; i < n; i++)
      {
        Value v = (Value)this.m_DefaultValues.get(i);
        convertValueType(v);
      }
    }
    else
    {
      this.m_DefaultValues = null;
    }
  }
  
  /**
   * Null falls back to basedOnValue, so the sort method is never null.
   */
  public void setDefaultValueSortMethod(ParameterSortMethod defaultValueSortMethod)
  {
    if (defaultValueSortMethod == null) {
      this.m_DefaultValueSortMethod = ParameterSortMethod.basedOnValue;
    } else {
      this.m_DefaultValueSortMethod = defaultValueSortMethod;
    }
  }
  
  /**
   * Null falls back to noSort, so the sort order is never null.
   */
  public void setDefaultValueSortOrder(ParameterSortOrder defaultValueSortOrder)
  {
    if (defaultValueSortOrder == null) {
      this.m_DefaultValueSortOrder = ParameterSortOrder.noSort;
    } else {
      this.m_DefaultValueSortOrder = defaultValueSortOrder;
    }
  }
  
  /**
   * Replaces the names with the distinct entries of the argument, in first-seen order; for
   * example, [A, B, A] becomes [A, B]. A null argument leaves an empty list, so afterwards
   * prerequisite info is always available.
   */
  public void setDirectPrerequisiteParameterNames(List<String> newPrerequisiteParameterNames)
  {
    if (this.directPrerequisiteParameterNames == null) {
      this.directPrerequisiteParameterNames = new Strings();
    } else {
      this.directPrerequisiteParameterNames.clear();
    }
    if (newPrerequisiteParameterNames == null) {
      return;
    }
    for (String paramName : newPrerequisiteParameterNames) {
      if (!this.directPrerequisiteParameterNames.contains(paramName)) {
        this.directPrerequisiteParameterNames.add(paramName);
      }
    }
  }
  
  public void setEditMask(String editMask)
  {
    this.m_EditMask = editMask;
  }
  
  public void setKeepLastValueSelected(boolean keepLastValueSelected)
  {
    this.keepLastValueSelected = keepLastValueSelected;
  }
  
  /**
   * Stores a deep clone and converts only that clone, so the caller's value is never changed; null
   * clears the maximum.
   */
  public void setMaximumValue(IParameterFieldDiscreteValue maximumValue)
  {
    if (maximumValue != null)
    {
      this.m_MaximumValue = (IParameterFieldDiscreteValue)maximumValue.clone(true);
      convertValueType(this.m_MaximumValue);
    }
    else
    {
      this.m_MaximumValue = null;
    }
  }
  
  /**
   * Same as setMaximumValue: the caller's value is cloned before conversion, and null clears the
   * minimum.
   */
  public void setMinimumValue(IParameterFieldDiscreteValue minimumValue)
  {
    if (minimumValue != null)
    {
      this.m_MinimumValue = (IParameterFieldDiscreteValue)minimumValue.clone(true);
      convertValueType(this.m_MinimumValue);
    }
    else
    {
      this.m_MinimumValue = null;
    }
  }
  
  /**
   * Null falls back to reportParameter.
   */
  public void setParameterType(ParameterFieldType parameterType)
  {
    if (parameterType == null) {
      this.m_ParameterType = ParameterFieldType.reportParameter;
    } else {
      this.m_ParameterType = parameterType;
    }
    // A non-report type sets usage bit 0x20, which getIsDataParameter reads. Nothing here clears
    // the bit, so switching back to reportParameter leaves it set.
    if (this.m_ParameterType != ParameterFieldType.reportParameter) {
      this.m_Usage |= 0x20;
    }
  }
  
  public void setPromptToUser(boolean promptToUser)
  {
    this.promptToUser = promptToUser;
  }
  
  public void setReportName(String reportName)
  {
    this.m_ReportName = reportName;
  }
  
  public void setUsage(int usage)
  {
    this.m_Usage = usage;
  }
  
  public void setValueRangeKind(ParameterValueRangeKind valueRangeKind)
  {
    if (valueRangeKind == null) {
      this.m_ValueRangeKind = ParameterValueRangeKind.discrete;
    } else {
      this.m_ValueRangeKind = valueRangeKind;
    }
    // conditionRange also turns on IsConditionRange; other kinds leave that flag as it was.
    if (this.m_ValueRangeKind == ParameterValueRangeKind.conditionRange) {
      this.m_IsConditionRange = true;
    }
  }
  
  public boolean getIsOptionalPrompt()
  {
    return this.m_IsOptionalPrompt;
  }
  
  public void setIsOptionalPrompt(boolean isOptionalPrompt)
  {
    this.m_IsOptionalPrompt = isOptionalPrompt;
  }
  
  public boolean getIsConditionRange()
  {
    return this.m_IsConditionRange;
  }
  
  public void setIsConditionRange(boolean isConditionRange)
  {
    this.m_IsConditionRange = isConditionRange;
  }
  
  public boolean isPromptWithDescriptionOnlyEnabled()
  {
    return getDefaultValueDisplayType() == ParameterDefaultValueDisplayType.displayDescriptionOnly;
  }
  
  /**
   * true selects description-only display and false selects description-and-value, replacing any
   * other display type set earlier.
   */
  public void enablePromptWithDescriptionOnly(boolean enable)
  {
    if (enable) {
      setDefaultValueDisplayType(ParameterDefaultValueDisplayType.displayDescriptionOnly);
    } else {
      setDefaultValueDisplayType(ParameterDefaultValueDisplayType.displayDescriptionAndValue);
    }
  }
  
  /**
   * The id is the field name itself, so setId and setName change the same value.
   */
  public String getId()
  {
    return super.getName();
  }
  
  public void setId(String id)
  {
    super.setName(id);
  }
  
  public boolean getIsAutoCreated()
  {
    return this.m_IsAutoCreated;
  }
  
  public void setIsAutoCreated(boolean isAutoCreated)
  {
    this.m_IsAutoCreated = isAutoCreated;
  }
  
  /**
   * Rejects null and writes the inherited type directly. Lists already stored are not converted
   * again for the new type.
   */
  public void setType(FieldValueType valueType)
  {
    if (valueType == null) {
      throw new ReportSDKIllegalArgumentException("CRSDK00001948");
    }
    this.m_FieldValueType = valueType;
  }
  
  public boolean getIsShownOnPanel()
  {
    return (this.m_Usage & 0x8) != 0;
  }
  
  /**
   * Clearing the shown bit 0x8 also clears the editable bit 0x10, so editable never holds without
   * shown. Example: usage 0x18 becomes 0x0.
   */
  public void setIsShownOnPanel(boolean isShownOnPanel)
  {
    if (isShownOnPanel)
    {
      this.m_Usage |= 0x8;
    }
    else
    {
      this.m_Usage &= 0xFFFFFFF7;
      this.m_Usage &= 0xFFFFFFEF;
    }
  }
  
  public boolean getIsEditableOnPanel()
  {
    return (this.m_Usage & 0x10) != 0;
  }
  
  /**
   * Setting editable also sets shown, while clearing editable leaves shown alone. Example: usage
   * 0x0 becomes 0x18, and clearing editable then gives 0x8.
   */
  public void setIsEditableOnPanel(boolean isEditableOnPanel)
  {
    if (isEditableOnPanel)
    {
      this.m_Usage |= 0x10;
      this.m_Usage |= 0x8;
    }
    else
    {
      this.m_Usage &= 0xFFFFFFEF;
    }
  }
  
  /**
   * Never returns null, because an empty list is created on first use.
   */
  public Values getInitialValues()
  {
    if (this.m_InitialValues == null) {
      this.m_InitialValues = new Values();
    }
    return this.m_InitialValues;
  }
  
  /**
   * Deep-clones the caller's list and converts only the clone, so the caller's values stay as
   * given; null clears the list.
   */
  public void setInitialValues(Values initialValues)
  {
    if (initialValues != null)
    {
      this.m_InitialValues = (Values)initialValues.clone(true);
      int n = this.m_InitialValues.size();
      for (int i = 0; i < n; i++)
      {
        Value v = (Value)this.m_InitialValues.get(i);
        convertValueType(v);
      }
    }
    else
    {
      this.m_InitialValues = null;
    }
  }
  
  public Values getPresetValues()
  {
    if (this.presetValues == null) {
      this.presetValues = new Values();
    }
    return this.presetValues;
  }
  
  /**
   * Works like setInitialValues: the caller's list is cloned before conversion, and null clears
   * the presets.
   */
  public void setPresetValues(Values _presetValues)
  {
    if (_presetValues != null)
    {
      this.presetValues = (Values)_presetValues.clone(true);
      int n = this.presetValues.size();
      for (int i = 0; i < n; i++)
      {
        Value v = (Value)this.presetValues.get(i);
        convertValueType(v);
      }
    }
    else
    {
      this.presetValues = null;
    }
  }
  
  public ILOVInfo getLOVInfo()
  {
    return this.lovInfo;
  }
  
  public void setLOVInfo(ILOVInfo lovInfo)
  {
    this.lovInfo = lovInfo;
  }
  
  public boolean getIsLinkedParameter()
  {
    return (this.m_Usage & 0x40) != 0;
  }
  
  public boolean getIsDataParameter()
  {
    return (this.m_Usage & 0x20) != 0;
  }
  
  /**
   * Returns null rather than an empty list when there is no prompt text. Otherwise the only id is
   * BW_PromptText, which maps to the description.
   */
  public List<TranslatableStringId> getTranslatableStringIds()
  {
    List<TranslatableStringId> result = null;
    String promptText = getDescription();
    if ((promptText != null) && (promptText.length() > 0))
    {
      result = new ArrayList();
      result.add(TranslatableStringId.BW_PromptText);
    }
    return result;
  }
  
  public String getTranslatableString(TranslatableStringId id)
  {
    if (TranslatableStringId.BW_PromptText.equals(id)) {
      return getDescription();
    }
    return null;
  }
  
  /**
   * Only BW_PromptText is handled; other ids are ignored.
   */
  public void setTranslatableString(TranslatableStringId id, String newText)
  {
    if (TranslatableStringId.BW_PromptText.equals(id)) {
      setDescription(newText);
    }
  }
  
  public String getTranslatableStringLabelResourceID(TranslatableStringId id)
  {
    if (TranslatableStringId.BW_PromptText.equals(id)) {
      return "Label_PromptText";
    }
    return null;
  }
  
  public IClone getTranslatableObject()
  {
    return this;
  }
  
  /**
   * Returns a single child with uid "LOV" that wraps the default-value list by reference, so
   * translations written through its entries change this parameter's defaults. Returns null unless
   * at least one entry has a description or a string value.
   */
  public List<? extends ITranslatableChild> getTranslatableChildren()
  {
    if (!hasTranslatableChild(getDefaultValues())) {
      return null;
    }
    List<TranslatableLOV> tLOVs = new ArrayList();
    TranslatableLOV tLOV = new TranslatableLOV(this.m_DefaultValues, this);
    tLOV.setUid(new TranslatableStringId("LOV"));
    tLOVs.add(tLOV);
    return tLOVs;
  }
  
  /**
   * Each entry is treated as a discrete value, and the scan stops at the first entry with
   * translatable content.
   */
  private static boolean hasTranslatableChild(Values values)
  {
    if (values == null) {
      return false;
    }
    for (IValue value : values)
    {
      IParameterFieldDiscreteValue dVal = (IParameterFieldDiscreteValue)value;
      if (hasLOVEntryTranslatableContent(dVal)) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean hasLOVEntryTranslatableContent(IParameterFieldDiscreteValue dVal)
  {
    if (dVal == null) {
      return false;
    }
    return ((dVal.getDescription() != null) && (dVal.getDescription().length() > 0)) || (dVal.getValue() instanceof String);
  }
  
  /**
   * Translation parent for the default-value list. It yields one TranslatableLOVEntry for each
   * entry with translatable content, each tagged with an id built from its value.
   */
  private class TranslatableLOV
    implements ITranslatableParent, ITranslatableChild
  {
    private static final String labelResourceID = "Label_LOV";
    Values m_LOVEntries = null;
    TranslatableStringId m_ID = null;
    ParameterField m_parent = null;
    
    public TranslatableLOV(Values values, ParameterField param)
    {
      this.m_LOVEntries = values;
      this.m_parent = param;
    }
    
    /**
     * Builds the child uid from the entry's value text. For example, value "East" gives
     * "LOVEntry[East]", and a Double 10.0 gives "LOVEntry[10.0]".
     */
    private String getValueID(IValue value)
    {
      StringBuilder str = new StringBuilder();
      str.append("LOVEntry[");
      IParameterFieldDiscreteValue dVal = (IParameterFieldDiscreteValue)value;
      str.append(dVal.getValue().toString());
      str.append("]");
      return str.toString();
    }
    
    public List<? extends ITranslatableChild> getTranslatableChildren()
    {
      if (this.m_LOVEntries.size() == 0) {
        return null;
      }
      List<TranslatableLOVEntry> tLOVEntries = new ArrayList();
      TranslatableLOVEntry entry;
      for (IValue value : this.m_LOVEntries)
      {
        IParameterFieldDiscreteValue dVal = (IParameterFieldDiscreteValue)value;
        if (ParameterField.hasLOVEntryTranslatableContent(dVal))
        {
          entry = new TranslatableLOVEntry(dVal, this);
          entry.setUid(new TranslatableStringId(getValueID(value)));
          tLOVEntries.add(entry);
        }
      }
      return tLOVEntries;
    }
    
    public String getLabelResourceID()
    {
      return labelResourceID;
    }
    
    public TranslatableStringId getUid()
    {
      return this.m_ID;
    }
    
    public void setUid(TranslatableStringId uid)
    {
      this.m_ID = uid;
    }
    
    public String getDisplayName()
    {
      return null;
    }
    
    public Object getParent()
    {
      return this.m_parent;
    }
  }
  
  /**
   * Exposes one discrete default value's description, and its value when the value is a string, as
   * translatable strings. setup takes a snapshot of both into maps keyed by ids built from the
   * value text at construction time.
   */
  private class TranslatableLOVEntry
    implements ITranslatableChild, ITranslatable
  {
    static final String labelResourceID = "Label_LOV_Entry";
    static final String valueStringIdBase = "LOVEntryValue_";
    static final String descStringIdBase = "LOVEntryDesc_";
    TranslatableStringId m_ID = null;
    Map<TranslatableStringId, String> m_tStrings = null;
    Map<TranslatableStringId, String> m_tStringLabelResourceIDs = null;
    IParameterFieldDiscreteValue m_value = null;
    Object m_parent = null;
    
    public TranslatableLOVEntry(IParameterFieldDiscreteValue value, Object obj)
    {
      this.m_value = value;
      this.m_parent = obj;
      setup();
    }
    
    private TranslatableLOVEntry() {}
    
    public String getLabelResourceID()
    {
      return labelResourceID;
    }
    
    public String getDisplayName()
    {
      if (getValue() == null) {
        return null;
      }
      return getValue().toString();
    }
    
    public TranslatableStringId getUid()
    {
      return this.m_ID;
    }
    
    public void setUid(TranslatableStringId uid)
    {
      this.m_ID = uid;
    }
    
    public Object getParent()
    {
      return this.m_parent;
    }
    
    /**
     * Both maps are filled with the same keys, so the string map's keys are returned when it
     * exists. The result is null when the entry has nothing translatable.
     */
    public List<TranslatableStringId> getTranslatableStringIds()
    {
      if (this.m_value == null) {
        return null;
      }
      if (this.m_tStrings != null) {
        return new ArrayList(this.m_tStrings.keySet());
      }
      if (this.m_tStringLabelResourceIDs != null) {
        return new ArrayList(this.m_tStringLabelResourceIDs.keySet());
      }
      return null;
    }
    
    public String getTranslatableStringLabelResourceID(TranslatableStringId id)
    {
      if (this.m_tStringLabelResourceIDs == null) {
        return null;
      }
      return this.m_tStringLabelResourceIDs.get(id);
    }
    
    public String getTranslatableString(TranslatableStringId id)
    {
      if (this.m_tStrings == null) {
        return null;
      }
      return this.m_tStrings.get(id);
    }
    
    /**
     * Ids are rebuilt from the entry's current value, with the description id checked first and
     * the value id only for string values. Once the value itself has been replaced, ids captured
     * by setup no longer match, and later updates through them are ignored. The maps are not
     * refreshed here.
     */
    public void setTranslatableString(TranslatableStringId id, String newText)
    {
      TranslatableStringId descID = new TranslatableStringId(descStringIdBase + getValue().toString());
      if (descID.equals(id)) {
        setDescription(newText);
      } else if (getValue() instanceof String)
      {
        TranslatableStringId valueID = new TranslatableStringId(valueStringIdBase + getValue().toString());
        if (valueID.equals(id)) {
          setValue(newText);
        }
      }
    }
    
    public IClone getTranslatableObject()
    {
      return this.m_value;
    }
    
    private Object getValue()
    {
      if (this.m_value == null) {
        return null;
      }
      return this.m_value.getValue();
    }
    
    private String getDescription()
    {
      if (this.m_value == null) {
        return null;
      }
      return this.m_value.getDescription();
    }
    
    private void setDescription(String desc)
    {
      if (this.m_value == null) {
        return;
      }
      this.m_value.setDescription(desc);
    }
    
    private void setValue(String newValue)
    {
      if (this.m_value == null) {
        return;
      }
      this.m_value.setValue(newValue);
    }
    
    /**
     * For value "East" with description "Eastern", this records LOVEntryDesc_East as "Eastern" and
     * LOVEntryValue_East as "East", each with its own label resource id. An empty description or a
     * non-string value adds nothing for that part.
     */
    private void setup()
    {
      if (this.m_value == null) {
        return;
      }
      if ((getDescription() != null) && (getDescription().length() > 0))
      {
        TranslatableStringId descStringId = new TranslatableStringId(descStringIdBase + getValue().toString());
        if (this.m_tStrings == null) {
          this.m_tStrings = new HashMap();
        }
        this.m_tStrings.put(descStringId, getDescription());
        if (this.m_tStringLabelResourceIDs == null) {
          this.m_tStringLabelResourceIDs = new HashMap();
        }
        this.m_tStringLabelResourceIDs.put(descStringId, "Label_LOV_Entry_Description");
      }
      if ((getValue() instanceof String) && (getValue() != null) && 
        (getValue().toString().length() > 0))
      {
        TranslatableStringId valueStringId = new TranslatableStringId(valueStringIdBase + getValue().toString());
        if (this.m_tStrings == null) {
          this.m_tStrings = new HashMap();
        }
        this.m_tStrings.put(valueStringId, getValue().toString());
        if (this.m_tStringLabelResourceIDs == null) {
          this.m_tStringLabelResourceIDs = new HashMap();
        }
        this.m_tStringLabelResourceIDs.put(valueStringId, "Label_LOV_Entry_Value");
      }
    }
    
    /**
     * Uses the private constructor, which skips setup; copyTo then fills the copy and builds its
     * maps.
     */
    public Object clone(boolean deepClone)
    {
      TranslatableLOVEntry dest = new TranslatableLOVEntry();
      copyTo(dest, deepClone);
      return dest;
    }
    
    /**
     * The value is copied into the destination's value when canCopyTo allows and cloned otherwise,
     * while the parent and id are shared. The destination's maps are cleared and rebuilt by setup,
     * so its ids match its new value.
     */
    public void copyTo(Object destObject, boolean deepCopy)
    {
      if (!(destObject instanceof TranslatableLOVEntry)) {
        throw new ReportSDKClassCastException("CRSDK00002568");
      }
      TranslatableLOVEntry destTLOVEntry = (TranslatableLOVEntry)destObject;
      if (this.m_value != null)
      {
        if (CloneUtil.canCopyTo(this.m_value, destTLOVEntry.m_value)) {
          this.m_value.copyTo(destTLOVEntry.m_value, deepCopy);
        } else {
          destTLOVEntry.m_value = (IParameterFieldDiscreteValue)this.m_value.clone(deepCopy);
        }
      }
      else {
        destTLOVEntry.m_value = this.m_value;
      }
      destTLOVEntry.m_parent = this.m_parent;
      destTLOVEntry.m_ID = this.m_ID;
      if (destTLOVEntry.m_tStrings != null) {
        destTLOVEntry.m_tStrings.clear();
      }
      if (destTLOVEntry.m_tStringLabelResourceIDs != null) {
        destTLOVEntry.m_tStringLabelResourceIDs.clear();
      }
      destTLOVEntry.setup();
    }
    
    /**
     * Compares the wrapped value by content, and the parent and id by equality.
     */
    public boolean hasContent(Object obj)
    {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof TranslatableLOVEntry)) {
        return false;
      }
      TranslatableLOVEntry destTLOVEntry = (TranslatableLOVEntry)obj;
      if (!CloneUtil.hasContent(this.m_value, destTLOVEntry.m_value)) {
        return false;
      }
      if (!CloneUtil.equalObjects(this.m_parent, destTLOVEntry.m_parent)) {
        return false;
      }
      if (!CloneUtil.equalObjects(this.m_ID, destTLOVEntry.m_ID)) {
        return false;
      }
      return true;
    }
  }
  
  public String getImageKey()
  {
    return "static_parameter_small.png";
  }
  
  public int getPrecision()
  {
    return this.precision;
  }
  
  public void setPrecision(int precision)
  {
    this.precision = precision;
  }
  
  /**
   * Availability is simply whether the prerequisite list exists.
   */
  public boolean getIsPrerequisiteInfoAvailable()
  {
    return this.directPrerequisiteParameterNames != null;
  }
  
  /**
   * Turning availability on keeps existing names, or creates an empty list; turning it off
   * discards the names.
   */
  public void setIsPrerequisiteInfoAvailable(boolean isPrerequisiteInfoAvailable)
  {
    if (isPrerequisiteInfoAvailable)
    {
      if (this.directPrerequisiteParameterNames == null) {
        this.directPrerequisiteParameterNames = new Strings();
      }
    }
    else {
      this.directPrerequisiteParameterNames = null;
    }
  }
  
  public IPromptInfo.IRangeInfo getRangeInfo()
  {
    return this.rangeInfo;
  }
  
  /**
   * The argument goes through RangeInfoFactory.getNonNullRangeInfo, the same call the field
   * initializer makes with null.
   */
  public void setRangeInfo(IPromptInfo.IRangeInfo rangeInfo)
  {
    this.rangeInfo = RangeInfoFactory.getNonNullRangeInfo(rangeInfo);
  }
}
