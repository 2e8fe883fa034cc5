/*
 * Builds the prompting model for report parameters and reads and writes it as XML through the
 * element callbacks of the xml.serialization library. A PromptingInfo holds ordered PromptUnits,
 * and each PromptUnit holds Prompts keyed by UUID. The links run both ways: a unit sets itself on
 * each prompt as it adds it, and PromptingInfo.getPromptUnits sets itself on each unit. A prompt
 * reaches its sibling prompts through those links when it gathers prerequisite values for an LOV
 * fetch. That fetch is packed into an LOVRowsetDescription. RSInfoForPrompt carries previous
 * values and report-source data down from PromptingInfo to every Prompt and then to each prompt's
 * LOV.
 */
package com.torvevia.reports.crprompting;

import com.torvevia.lov.ILOVCursor;
import com.torvevia.lov.ILOVDataFetchOptions;
import com.torvevia.lov.ILOVInfo.ILOVMetadata;
import com.torvevia.lov.ILOVRowsetDescription;
import com.torvevia.lov.IRowsetDescription;
import com.torvevia.lov.IRowsetDescription.RowsetType;
import com.torvevia.prompting.exceptions.PromptingException.FetchLOVException;
import com.torvevia.prompting.exceptions.PromptingException.PrerequisitePromptMissingValueException;
import com.torvevia.prompting.objectmodel.common.IPromptInfo;
import com.torvevia.prompting.objectmodel.common.IPromptInfo.IPromptUnit;
import com.torvevia.prompting.objectmodel.common.IPromptInfo.IPromptUnit.DisplayType;
import com.torvevia.prompting.objectmodel.common.IPromptInfo.IPromptingInfo;
import com.torvevia.prompting.objectmodel.common.IPromptInfo.IRangeInfo;
import com.torvevia.prompting.objectmodel.common.IPromptInfo.PersonalizationStatus;
import com.torvevia.prompting.objectmodel.common.IPromptValue;
import com.torvevia.prompting.objectmodel.common.IPromptValue.IDiscrete;
import com.torvevia.prompting.objectmodel.common.IPromptValue.IPromptUUIDToValuesMap;
import com.torvevia.prompting.objectmodel.common.IPromptValue.IPromptValueList;
import com.torvevia.prompting.objectmodel.common.PromptValueList;
import com.torvevia.prompting.objectmodel.common.PromptValueType;
import com.torvevia.prompting.objectmodel.common.RangeInfoFactory;
import com.torvevia.prompting.objectmodel.runtime.ParameterAddress;
import com.torvevia.prompting.objectmodel.runtime.ResolveParamPromptingInfo;
import com.dranetor.client.helper.CloneUtil;
import com.dranetor.reports.common.MaskBase;
import com.dranetor.sdk.occa.report.lib.ClonableList;
import com.dranetor.sdk.occa.report.reportsource.IReportSource;
import com.dranetor.sdk.occa.report.reportsource.IReportStateInfo;
import com.dranetor.xml.serialization.ClassFactory;
import com.dranetor.xml.serialization.SerializationHelper;
import com.dranetor.xml.serialization.XMLConverter;
import com.dranetor.xml.serialization.XMLSerializationContext;
import com.dranetor.xml.serialization.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.xml.sax.Attributes;

/**
 * Static entry points that build the concrete model classes behind their interfaces, so callers
 * never call the package-private constructors themselves.
 */
public abstract class CRPromptFactory
{
	/**
	 * The new prompt starts with a random UUID, a string value type, discrete values only, and no
	 * LOV or prompt unit.
	 */
	public static IPromptInternal makePrompt()
	{
		return new Prompt();
	}
	
	public static IPromptingInfo makePromptingInfo(List<IPromptUnit> promptUnits)
	{
		return new PromptingInfo(promptUnits);
	}
	
	/**
	 * Each prompt is stored under its UUID and gets this unit as its back-reference, so the
	 * prompts passed in must have distinct UUIDs. The units are not linked to a PromptingInfo
	 * until one returns them from getPromptUnits.
	 */
	public static IPromptUnit makePromptUnit(List<IPromptInternal> prompts, UUID uuid, String promptText, DisplayType displayType)
	{
		return new PromptUnit(prompts, uuid, promptText, displayType);
	}
	
	/**
	 * The path values are flattened into a new list, but the prerequisite map and the fetch
	 * options are kept by reference.
	 */
	public static LOVRowsetDescription makeLOVRowsetDescription(String reportName, UUID promptUUID, 
			ILOVDataFetchOptions lovRowsetFetchOptions, IPromptUUIDToValuesMap prerequisitePromptValues, IPromptValueList path)
	{
		return new LOVRowsetDescription(reportName, promptUUID, lovRowsetFetchOptions, prerequisitePromptValues, path);
	}
	
	/**
	 * Top of the model: an ordered list of units that also fans RSInfoForPrompt out to every
	 * prompt it holds.
	 */
	public static class PromptingInfo implements IPromptingInfo, RSInfoForPrompt.IContainer
	{
		private static final String XML_PROMPTINGINFO_PROMPTUNITS = "PromptUnits";
		
		/**
		 * This list is final and only ever appended to, by the constructor or during XML reading;
		 * the view returned to callers cannot change it.
		 */
		private final List<IPromptUnit> promptUnits = new ClonableList<IPromptUnit>();
		
		// required for serialization
		public PromptingInfo()
		{
			
		}

		/**
		 * A null list gives an empty PromptingInfo. Otherwise the units are copied in order, and
		 * the caller's list is not kept.
		 */
		PromptingInfo(List<IPromptUnit> promptUnits)
		{
			if (promptUnits != null)
				this.promptUnits.addAll(promptUnits);
		}
		
		/**
		 * The back-link is set here rather than on insertion, so a unit's getPromptingInfo stays
		 * null until this has been called at least once. Every unit must be a PromptUnit, or the
		 * cast throws ClassCastException. The returned view is read-only but still backed by the
		 * live list.
		 */
		public List<IPromptUnit> getPromptUnits()
		{
			for (IPromptUnit promptUnit : promptUnits)
			{
				((PromptUnit) promptUnit).promptingInfo = this;
			}
			return Collections.unmodifiableList(promptUnits);
		}
		
		/**
		 * Every prompt of every unit must implement RSInfoForPrompt.IContainer, because each one
		 * is cast to it without a check.
		 */
		public void setRSInfoForPrompt(RSInfoForPrompt rsInfoForPrompt)
		{
			for (IPromptUnit promptUnit : promptUnits)
			{
				for (IPromptInfo prompt : promptUnit.getPrompts())
					((RSInfoForPrompt.IContainer) prompt).setRSInfoForPrompt(rsInfoForPrompt);
			}
		}

		/**
		 * The XML reader calls this for each child object element. Only elements named PromptUnits
		 * become units, and a null result is skipped, so the list keeps the order in which the
		 * units appear in the XML.
		 */
		public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean[] loaded)
		{
			Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
			
			if (eleName.equals(XML_PROMPTINGINFO_PROMPTUNITS) && newObject != null)
				promptUnits.add((IPromptUnit) newObject);
			
			return newObject;
		}
		
		public void endElement(String eleName, Map<Object, Object> objState)
		{
			
		}
		
		public void readElement(String eleName, String val, Attributes attrs, Map<Object, Object> objState)
		{
			
		}
		
		/**
		 * Writes this object as a root element named after its class, with the library's header
		 * attributes, around the shared content.
		 */
		public void save(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
			Properties attrs = SerializationHelper.getHeaderAttributes(sTypeName);
			writer.writeStartElement(sTypeName, attrs);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTypeName);
		}
		
		/**
		 * Writes this object as a nested object element under the caller's tag, around the same
		 * content used by the root form.
		 */
		public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeStartObjectElement(sTag, "2", this, ctxt);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTag);
		}
		
		/**
		 * One PromptUnits element is written per unit, in list order, which is the order
		 * createMember rebuilds on reading.
		 */
		public void saveContents(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			for (IPromptUnit promptUnit : promptUnits)
			{
				writer.writeObjectElement(promptUnit, XML_PROMPTINGINFO_PROMPTUNITS, ctxt);
			}
		}
		
		public void startElement(String eleName, Map<Object, Object> objState, Attributes attrs)
		{
			
		}
	}
	
	/**
	 * A group of prompts shown together. The prompts sit in an insertion-ordered map so that
	 * lookup by UUID and the display order both hold.
	 */
	public static class PromptUnit implements IPromptUnit
	{
		private static final String XML_PROMPTUNIT_PROMPTS = "Prompts";
		private static final String XML_PROMPTUNIT_PROMPTS_ENDMARKER = "PromptsEndMarker";
		private static final String XML_PROMPTUNIT_UUID = "UUID";
		private static final String XML_PROMPTUNIT_TEXT = "Text";
		private static final String XML_PROMPTUNIT_DISPLAYTYPE = "DisplayType";
		
		/**
		 * LinkedHashMap keeps the order in which prompts were added. getPrompts and saveContents
		 * both iterate it, so the saved order is the read-back order.
		 */
		private final Map<UUID, IPromptInternal> prompts = new LinkedHashMap<UUID, IPromptInternal>();
		private UUID uuid;
		private String promptText;
		private DisplayType displayType;
		/**
		 * Holds the most recently created prompt during XML reading until its own elements,
		 * including its UUID, have been read.
		 */
		private IPromptInternal tempPrompt;
		/**
		 * UUID of the throwaway prompt made by the default constructor, kept so that the end
		 * marker can remove it again.
		 */
		private UUID firstTempPromptUUID;
		/**
		 * Back-link set only by PromptingInfo.getPromptUnits. It is transient and not written to
		 * XML, so it is null after reading until that call.
		 */
		transient IPromptingInfo promptingInfo = null;
		
		// required for serialization
		public PromptUnit()
		{
			// Each read prompt is held back in tempPrompt and only added once the next
			// prompt or the end marker is read; the initial placeholder is removed at the end marker.
			tempPrompt = makePrompt();
			// The map is keyed by UUID, but createMember receives the new prompt before its UUID
			// element is read. Adding the previous one each time is therefore the earliest safe
			// point. Tracing prompts A then B: the A element adds the placeholder and holds A, the
			// B element adds A and holds B, and the end marker adds B and removes the placeholder,
			// which leaves A then B. With no prompts at all, the marker adds and then removes only
			// the placeholder.
			firstTempPromptUUID = tempPrompt.getUUID();
		}
		
		/**
		 * Prompts are added before uuid is assigned, so each prompt's back-reference points at a
		 * unit whose fields are not filled yet; nothing reads them during the loop.
		 */
		PromptUnit(List<IPromptInternal> prompts, UUID uuid, String promptText, DisplayType displayType)
		{
			for (IPromptInternal prompt : prompts)
				addPrompt(prompt);
			this.uuid = uuid;
			this.promptText = promptText;
			this.displayType = displayType;
		}
		
		/**
		 * The duplicate check is only an assert. With assertions off, a second prompt with the
		 * same UUID silently replaces the first while keeping the first one's position in the
		 * order.
		 */
		private void addPrompt(IPromptInternal prompt)
		{
			assert prompts.get(prompt.getUUID()) == null : "A prompt already exists with the same UUID";
			prompts.put(prompt.getUUID(), prompt);
			prompt.setPromptUnit(this);
		}
		
		/**
		 * Returns a new list built from the map values in insertion order, so callers may change
		 * it without touching the unit.
		 */
		public List<IPromptInfo> getPrompts()
		{
			List<IPromptInfo> promptList = new ArrayList<IPromptInfo>(prompts.size());
			
			for (IPromptInternal prompt : prompts.values())
				promptList.add(prompt);
			
			return promptList;
		}
		
		/**
		 * Returns null for a UUID not in this unit; prompts in other units of the same
		 * PromptingInfo are not searched.
		 */
		public IPromptInfo getPrompt(UUID promptUUID)
		{
			return prompts.get(promptUUID);
		}

		public UUID getUUID()
		{
			return uuid;
		}

		public String getPromptText()
		{
			return promptText;
		}

		public DisplayType getDisplayType()
		{
			return displayType;
		}
		
		public IPromptingInfo getPromptingInfo()
		{
			return promptingInfo;
		}
		
		public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean[] loaded)
		{
			Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
			
			// Only Prompts elements drive the held-back scheme. Other object elements are created
			// and returned to the reader but are not kept here.
			if (eleName.equals(XML_PROMPTUNIT_PROMPTS))
			{
				addPrompt(tempPrompt);
				tempPrompt = (IPromptInternal) newObject;
			}
			
			return newObject;
		}
		
		public void endElement(String eleName, Map<Object, Object> objState)
		{
			
		}
		
		public void readElement(String eleName, String val, Attributes attrs, Map<Object, Object> objState)
		{
			// DisplayType.valueOf throws IllegalArgumentException for a name the enum does not
			// have, so the stored text must match an enum constant exactly.
			if (eleName.equals(XML_PROMPTUNIT_DISPLAYTYPE))
			{
				this.displayType = DisplayType.valueOf(val);
			}
			
			if (eleName.equals(XML_PROMPTUNIT_TEXT))
			{
				this.promptText = val;
			}
			
			if (eleName.equals(XML_PROMPTUNIT_UUID))
			{
				this.uuid = UUID.fromString(val);
			}
			
			// Stores the last held prompt and then drops the constructor's placeholder. Without
			// this marker the final prompt would never be added and the placeholder would stay.
			if (eleName.equals(XML_PROMPTUNIT_PROMPTS_ENDMARKER))
			{
				addPrompt(tempPrompt);
				prompts.remove(firstTempPromptUUID);
			}
		}
		
		public void save(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
			Properties attrs = SerializationHelper.getHeaderAttributes(sTypeName);
			writer.writeStartElement(sTypeName, attrs);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTypeName);
		}
		
		public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeStartObjectElement(sTag, "2", this, ctxt);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTag);
		}
		
		/**
		 * uuid must be set before saving, since uuid.toString() runs unconditionally. The order
		 * here (UUID, text, display type, prompts, marker) is the order readElement and
		 * createMember expect.
		 */
		public void saveContents(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeTextElement(XML_PROMPTUNIT_UUID, uuid.toString(), null);
			writer.writeTextElement(XML_PROMPTUNIT_TEXT, promptText, null);
			writer.writeEnumElement(XML_PROMPTUNIT_DISPLAYTYPE, displayType, null);
			
			for (IPromptInternal prompt : prompts.values())
			{
				writer.writeObjectElement(prompt, XML_PROMPTUNIT_PROMPTS, ctxt);
			}
			
			// Always written, even when there are no prompts, because reading relies on it to
			// store the last held prompt.
			writer.writeBooleanElement(XML_PROMPTUNIT_PROMPTS_ENDMARKER, true, null);
		}
		
		public void startElement(String eleName, Map<Object, Object> objState, Attributes attrs)
		{
			
		}
	}
	
	/**
	 * One prompt: its value rules, its initial and current values, its prerequisite links to
	 * sibling prompts, and its LOV. It is serialized field by field and can be cloned or compared
	 * by content.
	 */
	public static class Prompt implements IPromptInternal, RSInfoForPrompt.IContainer
	{
		private static final String XML_PROMPT_UUID = "UUID";
		private static final String XML_PROMPT_PROMPTTEXT = "PromptText";
		private static final String XML_PROMPT_VALUETYPE = "ValueType";
		private static final String XML_PROMPT_ALLOWNOVALUES = "AllowNoValues";
		private static final String XML_PROMPT_ALLOWNULLVALUES = "AllowNullValues";
		private static final String XML_PROMPT_ALLOWMULTIPLEVALUES = "AllowMultipleValues";
		private static final String XML_PROMPT_ALLOWDISCRETEVALUES = "AllowDiscreteValues";
		private static final String XML_PROMPT_ALLOWRANGEVALUES = "AllowRangeValues";
		private static final String XML_PROMPT_ALLOWCUSTOMVALUES = "AllowCustomValues";
		private static final String XML_PROMPT_ALLOWHIERARCHYVALUES = "AllowHierarchyValues";
		private static final String XML_PROMPT_MIN = "Min";
		private static final String XML_PROMPT_MAX = "Max";
		private static final String XML_PROMPT_EDITMASK = "EditMask";
		private static final String XML_PROMPT_ISPASSWORD = "IsPassword";
		private static final String XML_PROMPT_READONLY = "ReadOnly";
		private static final String XML_PROMPT_PERSONALIZATIONSTATUS = "PersonalizationStatus";
		private static final String XML_PROMPT_CONSTANTINITIALVALUES = "ConstantInitialValues";
		private static final String XML_PROMPT_FUNCTIONINITIALVALUES = "FunctionInitialValues";
		private static final String XML_PROMPT_CURRENTVALUES = "CurrentValues";
		private static final String XML_PROMPT_KEEPLASTVALUESELECTED = "KeepLastValueSelected";
		private static final String XML_PROMPT_ISPREREQUISITEINFOAVAILABLE = "IsPrerequisiteInfoAvailable";
		private static final String XML_PROMPT_DIRECTPREREQUISITEPROMPTUUIDS = "DirectPrerequisitePromptUUIDS";
		private static final String XML_PROMPT_REPORTNAME = "ReportName";
		private static final String XML_PROMPT_PARAMETERNAME = "ParameterName";
		private static final String XML_PROMPT_LOV = "LOV";
		private static final String XML_PROMPT_RANGEINFO = "RangeInfo";
		private static final String XML_PROMPT_ISMEMBER = "IsMember";
		private static final String XML_PROMPT_ISCONDITIONRANGE = "IsConditionRange";
		
		/**
		 * A random UUID is given by default, so a prompt read from XML carries this value until
		 * its UUID element replaces it.
		 */
		private UUID uuid = UUID.randomUUID();
		private String promptText = "";
		private PromptValueType valueType = PromptValueType.string;
		private boolean allowNoValues = false;
		private boolean allowNullValues = false;
		private boolean allowMultipleValues = false;
		private boolean allowDiscreteValues = true;
		private boolean allowRangeValues = false;
		private boolean allowCustomValues = false;
		private boolean allowHierarchyValues = false;
		private boolean isMember = false;
		/**
		 * CRPromptValue.NULL stands for "no bound". clearValues resets min and max to it, so they
		 * are not left as java null by this class.
		 */
		private IDiscrete min = CRPromptValue.NULL;
		private IDiscrete max = CRPromptValue.NULL;
		private String editMask = "";
		private boolean isPassword = false;
		private boolean readOnly = false;
		private PersonalizationStatus personalizationStatus = PersonalizationStatus.notSupported;
		/**
		 * constantInitialValues and currentValues are final and are only refilled in place through
		 * set, add or clear, so any outside reference to them stays valid.
		 */
		private final IPromptValueList constantInitialValues = new PromptValueList();
		/**
		 * null means no function values have been set. chooseInitialValues treats null and an
		 * empty list alike, and createMember only creates the list when an element arrives.
		 */
		private IPromptValueList functionInitialValues = null;
		private final IPromptValueList currentValues = new PromptValueList();
		private boolean keepLastValueSelected = true;
		/**
		 * null here means prerequisite information is unavailable; an empty set means it is
		 * available and the prompt has no prerequisites. getIsPrerequisiteInfoAvailable and
		 * makeLOVRowsetDescription branch on that difference.
		 */
		private LinkedHashSet<UUID> directPrerequisitePromptUUIDs = new LinkedHashSet<UUID>();
		private String reportName = "";
		private String parameterName = "";
		/**
		 * Stays null until setLov, setLOV or XML reading assigns it. setRSInfoForPrompt uses it
		 * without a check, and the cursor methods throw FetchLOVException if it is missing.
		 */
		private ICursorLOV lov = null;
		/**
		 * Never null: both the default and setRangeInfo go through getNonNullRangeInfo.
		 */
		private IPromptInfo.IRangeInfo rangeInfo = RangeInfoFactory.getNonNullRangeInfo(null);
		private boolean isConditionRange = false;
		/**
		 * Transient back-link to the owning unit, set by PromptUnit.addPrompt.
		 * getDirectPrerequisitePrompts and addNoPrequisteInfoPromptvalues need it.
		 */
		private transient IPromptUnit promptUnit = null;
		
		/**
		 * When asked, current values are replaced first; the LOV then receives the report-source
		 * part. lov must already be non-null here, since it is dereferenced without a check.
		 */
		public void setRSInfoForPrompt(RSInfoForPrompt rsInfoForPrompt)
		{
			if (rsInfoForPrompt.isUpdateCurrentValues())
				updateCurrentValuesWithNonEmptyValues(rsInfoForPrompt.getPreviousPromptValues());
			
			lov.setRSInfoForLOV(rsInfoForPrompt.getRsInfoForLOV());
		}
		
		private void updateCurrentValuesWithNonEmptyValues(Map<ParameterAddress, IPromptValueList> previousPromptValueMap)
		{
			// Previous values are looked up by report name and parameter name together; a prompt
			// with no entry in the map falls back to its initial values.
			currentValues.set(chooseInitialValues(previousPromptValueMap.get(new ParameterAddress(reportName, parameterName))));
		}
		
		/**
		 * Example: previous values are an empty list and allowNoValues is true. Then
		 * hasPreviousValues is true and, if keepLastValueSelected, the empty selection is kept.
		 * With allowNoValues false the same empty list falls through to the function or constant
		 * defaults.
		 */
		private IPromptValueList chooseInitialValues(IPromptValueList previousValues)
		{
			// Has a previous value been selected?
			boolean hasPreviousValues = previousValues != null && (allowNoValues || !previousValues.isEmpty());
			
			// If the previous prompt value was selected then we need 
			// to chose it otherwise we may just chose the default values
			if (hasPreviousValues && keepLastValueSelected())
				return previousValues;
			else
				return chooseInitialValues();
		}
		
		/**
		 * Returns the prompt's own function or constant list, not a copy. Callers that keep the
		 * result share it with this prompt; setRSInfoForPrompt passes it straight to
		 * currentValues.set.
		 */
		public IPromptValueList chooseInitialValues()
		{
			// initial values are chosen as follows
			// if there are any function values then use those
			// otherwise if there are any constant values then use them
			// otherwise choose none
			
			if (functionInitialValues != null && !functionInitialValues.isEmpty())
				return functionInitialValues;
			else if (constantInitialValues != null && !constantInitialValues.isEmpty())
				return constantInitialValues;
			else
				return new PromptValueList();
		}
		
		public UUID getUUID()
		{
			return uuid;
		}
		
		public void setUUID(UUID uuid)
		{
			this.uuid = uuid;
		}

		public String getPromptText()
		{
			return promptText;
		}
		
		public void setPromptText(String promptText)
		{
			this.promptText = promptText;
		}

		public PromptValueType getValueType()
		{
			return valueType;
		}

		/**
		 * Changing the type wipes all values and the min and max bounds, because values of the old
		 * type would no longer fit. Setting the same type keeps them.
		 */
		public void setValueType(PromptValueType valueType)
		{
			if (this.valueType != valueType)
			{
				this.valueType = valueType;
				clearValues();
			}
		}

		public boolean allowNoValues()
		{
			return allowNoValues;
		}

		public void setAllowNoValues(boolean allowNoValues)
		{
			this.allowNoValues = allowNoValues;
		}

		public boolean allowNullValues()
		{
			return allowNullValues;
		}
		
		public void setAllowNullValues(boolean allowNullValues)
		{
			this.allowNullValues = allowNullValues;
		}

		public boolean allowMultipleValues()
		{
			return allowMultipleValues;
		}

		public void setAllowMultipleValues(boolean allowMultipleValues)
		{
			this.allowMultipleValues = allowMultipleValues;
		}

		/**
		 * Reports isConditionRange under the interface's accessor name; it is the same flag
		 * setIsConditionRange writes.
		 */
		public boolean allowConditionRange()
		{
			return isConditionRange;
		}

		/**
		 * A real change clears every value, the same as a change of value type. Setting the same
		 * flag again keeps the values.
		 */
		public void setIsConditionRange(boolean isConditionRange)
		{
			if (this.isConditionRange != isConditionRange)
			{
				this.isConditionRange = isConditionRange;
				clearValues();
			}
		}

		public boolean allowDiscreteValues()
		{
			return allowDiscreteValues;
		}

		/**
		 * Switching between discrete and range permission also clears values and bounds, because a
		 * stored value may be of the kind no longer allowed.
		 */
		public void setAllowDiscreteValues(boolean allowDiscreteValues)
		{
			if (this.allowDiscreteValues != allowDiscreteValues)
			{
				this.allowDiscreteValues = allowDiscreteValues;
				clearValues();
			}
		}

		public boolean allowRangeValues()
		{
			return allowRangeValues;
		}

		public void setAllowRangeValues(boolean allowRangeValues)
		{
			if (this.allowRangeValues != allowRangeValues)
			{
				this.allowRangeValues = allowRangeValues;
				clearValues();
			}
		}

		/**
		 * The stored flag is kept and saved unchanged; only this getter forces false for bool, so
		 * switching back to another type brings the stored setting back.
		 */
		public boolean allowCustomValues()
		{
			// boolean prompts can't have custom values
			return valueType != PromptValueType.bool && allowCustomValues;
		}

		public void setAllowCustomValues(boolean allowCustomValues)
		{
			this.allowCustomValues = allowCustomValues;
		}

		public boolean allowHierarchyValues()
		{
			return allowHierarchyValues;
		}
		
		public void setAllowHierarchyValues(boolean allowHierarchyValues)
		{
			this.allowHierarchyValues = allowHierarchyValues;
		}

		public IDiscrete getMin()
		{
			return min;
		}

		public void setMin(IDiscrete min)
		{
			this.min = min;
		}

		public IDiscrete getMax()
		{
			return max;
		}

		public void setMax(IDiscrete max)
		{
			this.max = max;
		}

		public String getEditMask()
		{
			return editMask;
		}

		public void setEditMask(String editMask)
		{
			this.editMask = editMask;
		}

		/**
		 * True either when the flag is set or when the edit mask is a password mask according to
		 * MaskBase, so clearing the flag alone does not turn off password display if the mask
		 * still implies it.
		 */
		public boolean isPassword()
		{
			return isPassword || MaskBase.isPasswordMask(editMask);
		}

		public void setIsPassword(boolean isPassword)
		{
			this.isPassword = isPassword;
		}

		public boolean isReadOnly()
		{
			return readOnly;
		}

		public void setReadOnly(boolean readOnly)
		{
			this.readOnly = readOnly;
		}
		
		public boolean isMember()
		{
			return isMember;
		}
		
		public void setIsMember(boolean isMember)
		{
			this.isMember = isMember;
		}

		public PersonalizationStatus getPersonalizationStatus()
		{
			return personalizationStatus;
		}

		public void setPersonalizationStatus(PersonalizationStatus personalizationStatus)
		{
			this.personalizationStatus = personalizationStatus;
		}

		/**
		 * Returns a copy, so editing the result does not change the prompt; use the setter to
		 * change the stored values.
		 */
		public IPromptValueList getConstantInitialValues()
		{
			return constantInitialValues.copy();
		}

		public void setConstantInitialValues(IPromptValueList initialValues)
		{
			this.constantInitialValues.set(initialValues);
		}

		/**
		 * null clears the function values entirely. Any other list, even an empty one, is copied
		 * into a list this prompt owns.
		 */
		public void setFunctionInitialValues(IPromptValueList values)
		{
			if (values == null)
				this.functionInitialValues = null;
			else
			{
				if (functionInitialValues == null)
					functionInitialValues = new PromptValueList();
				this.functionInitialValues.set(values);
			}
		}

		public IPromptValueList getFunctionInitialValues()
		{
			if (functionInitialValues == null)
				return null;
			
			return functionInitialValues.copy();
		}

		public IPromptValueList getCurrentValues()
		{
			return currentValues.copy();
		}

		public void setCurrentValues(IPromptValueList currentValues)
		{
			this.currentValues.set(currentValues);
		}

		public boolean keepLastValueSelected()
		{
			return keepLastValueSelected;
		}

		public void setKeepLastValueSelected(boolean keepLastValueSelected)
		{
			this.keepLastValueSelected = keepLastValueSelected;
		}

		public IPromptUnit getPromptUnit()
		{
			return promptUnit;
		}

		public void setPromptUnit(IPromptUnit promptUnit)
		{
			this.promptUnit = promptUnit;
		}

		public String getReportName()
		{
			return reportName;
		}

		/**
		 * A null report name is stored as an empty string, because it becomes part of the
		 * ParameterAddress key and of the LOV request. The parameter name is stored exactly as
		 * given.
		 */
		public void setReportName(String reportName)
		{
			this.reportName = (reportName == null) ? "" : reportName;
		}

		public String getParameterName()
		{
			return parameterName;
		}

		public void setParameterName(String parameterName)
		{
			this.parameterName = parameterName;
		}

		/**
		 * getLov/setLov and getLOV/setLOV both read and write the same lov field.
		 */
		public ICursorLOV getLov()
		{
			return lov;
		}

		public void setLov(ICursorLOV lov)
		{
			this.lov = lov;
		}

		/**
		 * Availability is encoded only by the set being non-null; see
		 * directPrerequisitePromptUUIDs.
		 */
		public boolean getIsPrerequisiteInfoAvailable()
		{
			return directPrerequisitePromptUUIDs != null;
		}

		/**
		 * Setting true keeps any UUIDs already recorded. Setting false discards them, so a later
		 * true starts from an empty set.
		 */
		public void setIsPrerequisiteInfoAvailable(boolean isPrerequisiteInfoAvailable)
		{
			if (isPrerequisiteInfoAvailable)
			{
				if (directPrerequisitePromptUUIDs == null)
					directPrerequisitePromptUUIDs = new LinkedHashSet<UUID>(0);
			}
			else
				directPrerequisitePromptUUIDs = null;
		}

		/**
		 * Always returns a fresh set, empty when information is unavailable, so this result cannot
		 * tell "no prerequisites" apart from "unknown"; use getIsPrerequisiteInfoAvailable for
		 * that.
		 */
		public Set<UUID> getDirectPrerequisitePromptUUIDs()
		{
			Set<UUID> prerequisties = new LinkedHashSet<UUID>();
			if (directPrerequisitePromptUUIDs != null)
				prerequisties.addAll(directPrerequisitePromptUUIDs);
			return prerequisties;
		}
		
		/**
		 * Calling this always marks prerequisite information as available, even with a null
		 * argument, which leaves an empty set. The set is refilled in place, keeping the iteration
		 * order of the argument.
		 */
		public void setDirectPrerequisitePromptUUIDs(Set<UUID> directPrerequisitePromptUUIDs)
		{
			if (this.directPrerequisitePromptUUIDs == null)
				this.directPrerequisitePromptUUIDs = new LinkedHashSet<UUID>();
			else
				this.directPrerequisitePromptUUIDs.clear();

			if (directPrerequisitePromptUUIDs != null)
				this.directPrerequisitePromptUUIDs.addAll(directPrerequisitePromptUUIDs);
		}

		public ILOVMetadata getLOVMetadata()
		{
			return (lov == null) ? null : lov.getLOVMetadata();
		}
		
		public void setLOV(ICursorLOV lov)
		{
			this.lov = lov;
		}
		
		public ICursorLOV getLOV()
		{
			return this.lov;
		}
		
		public IRangeInfo getRangeInfo()
		{
			return this.rangeInfo;
		}
		
		public void setRangeInfo(IRangeInfo rangeInfo)
		{
			this.rangeInfo = RangeInfoFactory.getNonNullRangeInfo(rangeInfo);
		}
		
		/**
		 * Resolves each stored UUID against the owning unit only, in stored order. A UUID with no
		 * match is skipped, and with assertions enabled it fails. Returns an empty set when
		 * information is unavailable, and must not be called before the prompt has a unit.
		 */
		public Set<IPromptInfo> getDirectPrerequisitePrompts()
		{
			if (!getIsPrerequisiteInfoAvailable())
				return Collections.emptySet();
			
			Set<IPromptInfo> prompts = new LinkedHashSet<IPromptInfo>(directPrerequisitePromptUUIDs.size());
			
			if (promptUnit == null)
			{
				assert false : "This method should not be called until after the PromptUnit has been set";
				return prompts;
			}
			
			for (UUID promptUUID : directPrerequisitePromptUUIDs)
			{
				IPromptInfo prompt = promptUnit.getPrompt(promptUUID);
				
				if (prompt != null)
					prompts.add(prompt);
				else
					assert false : "Could not find PrerequisitePrompt in PromptUnit";
			}
			
			return prompts;
		}
		
		/**
		 * A flat fetch uses an empty path; prerequisite values are gathered the same way as for
		 * the hierarchical fetch.
		 */
		public ILOVCursor getLOVCursor(ILOVDataFetchOptions options) throws FetchLOVException
		{
			checkForNullLOV();
			return lov.getCursor(makeLOVRowsetDescription(new PromptValueList(), options));
		}
		
		/**
		 * Throws FetchLOVException unless the LOV metadata says it is hierarchical. The cursor
		 * returned by the LOV is then cast to the hierarchical type.
		 */
		public ILOVCursor.IHierarchical getHierarchicalLOVCursor(IPromptValueList path, ILOVDataFetchOptions options) throws FetchLOVException
		{
			checkForNullLOV();
			
			ILOVMetadata lovMetadata = lov.getLOVMetadata();
			
			if (!lovMetadata.isHierarchical())
				throw new FetchLOVException("RCIPrompt00000063", "The Prompt does not have a Hierachical LOV");
			
			return (ILOVCursor.IHierarchical) lov.getCursor(makeLOVRowsetDescription(path, options));
		}

		private void checkForNullLOV() throws FetchLOVException
		{
			if (lov == null)
			{
				assert false : "This method should not be called until after the LOV has been set";
				throw new FetchLOVException("RCIPrompt00000061", "The Prompt has a null LOV");
			}
		}

		/**
		 * Three cases. When the fetch options ignore prerequisites, the map is sent empty. When
		 * prerequisite information exists, the transitive prerequisites are collected. Otherwise
		 * the current values of every other prompt without that information are sent. Missing
		 * required values raise PrerequisitePromptMissingValueException before any request is
		 * built.
		 */
		private ILOVRowsetDescription makeLOVRowsetDescription(IPromptValueList path, ILOVDataFetchOptions lovDataFetchOptions) throws PrerequisitePromptMissingValueException
		{
			IPromptUUIDToValuesMap promptValues = new ResolveParamPromptingInfo();
			
			// prerequisite values will only be set if ignorePrerequisites == false
			if (!lovDataFetchOptions.isIgnorePrerequisites())
			{
				if (this.getIsPrerequisiteInfoAvailable())
					addPrerequisitePromptValues(promptValues, this);
				else
					addNoPrequisteInfoPromptvalues(promptValues);
			}
			
			return CRPromptFactory.makeLOVRowsetDescription(this.getReportName(), this.getUUID(), lovDataFetchOptions, promptValues, path);
		}
		
		/**
		 * Scans every unit of the whole PromptingInfo, not just this unit. That needs the chain
		 * prompt to unit to PromptingInfo to be linked, meaning PromptingInfo.getPromptUnits must
		 * have been called first, or this throws NullPointerException.
		 */
		private void addNoPrequisteInfoPromptvalues(IPromptUUIDToValuesMap promptValues) throws PrerequisitePromptMissingValueException
		{
			// if any other of the Prompts in this PromptingInfo do not have Prerequisite info
			// available then we should make sure we pass through the current values for them
			// so that the Prerequisite Info for this Prompt is correct
			
			assert !this.getIsPrerequisiteInfoAvailable() : "This method should only be called when no prerequisite info is available";
			
			IPromptUnit promptUnit = this.promptUnit;
			IPromptingInfo promptingInfo = promptUnit.getPromptingInfo();
			
			for (IPromptUnit unit : promptingInfo.getPromptUnits())
			{
				for (IPromptInfo prompt : unit.getPrompts())
				{
					if (!prompt.getUUID().equals(this.getUUID()))
					{
						// only prompts without prerequisite info are added
						if (!prompt.getIsPrerequisiteInfoAvailable())
						{
							// Passed as non-prerequisite, so an empty or null-valued prompt found
							// here is sent without a check or is just left out.
							addPromptValues(promptValues, prompt, false);
						}
					}
				}
			}
		}
		
		/**
		 * Depth-first over direct prerequisites. If A needs B and B needs C, the map receives C
		 * and then B. A prerequisite reached by two paths is put twice, with the same values.
		 */
		private static void addPrerequisitePromptValues(IPromptUUIDToValuesMap prerequisitePromptValues, IPromptInfo prompt) throws PrerequisitePromptMissingValueException
		{
			for (IPromptInfo prerequisitePrompt : prompt.getDirectPrerequisitePrompts())
			{
				// recurse first so that they go in the list before those that depend on them
				addPrerequisitePromptValues(prerequisitePromptValues, prerequisitePrompt);
				
				addPromptValues(prerequisitePromptValues, prerequisitePrompt, true);
			}
		}

		/**
		 * Empty current values are simply left out unless the prompt is a prerequisite that
		 * requires a value, in which case this throws. For a prerequisite with values, any null
		 * value also throws. Only non-empty lists are put in the map, under the prompt's UUID.
		 */
		private static void addPromptValues(IPromptUUIDToValuesMap promptValues, IPromptInfo prompt, boolean isPrerequisite) throws PrerequisitePromptMissingValueException
		{
			IPromptValueList currentPromptValues = prompt.getCurrentValues();
			
			if (currentPromptValues == null || currentPromptValues.isEmpty())
			{
				if (!prompt.allowNoValues() && isPrerequisite)
					throw new PrerequisitePromptMissingValueException("RCIPrompt00000053", prompt.getPromptText());
			}
			else
			{
				if (isPrerequisite)
				{
					for (IPromptValue promptValue : currentPromptValues)
					{
						if (promptValue == null || promptValue.isNull())
						{
							assert promptValue != null : "A PromptValueList should not contain java null";
							throw new PrerequisitePromptMissingValueException("RCIPrompt00000054", prompt.getPromptText());
						}
					}
				}
				
				promptValues.put(prompt.getUUID(), currentPromptValues);
			}
		}

		/**
		 * Resets everything that depends on the value type or value kind: both initial-value
		 * lists, the current values, and the min and max bounds. Function values go back to null
		 * rather than to empty.
		 */
		private void clearValues()
		{
			constantInitialValues.clear();
			functionInitialValues = null;
			currentValues.clear();
			min = CRPromptValue.NULL;
			max = CRPromptValue.NULL;
		}
		
		/**
		 * Each value element arrives as its own object. Min, Max and LOV replace the field, while
		 * the three value lists append in document order, so repeated elements rebuild the list.
		 */
		public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean[] loaded)
		{
			Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
			
			if (eleName.equals(XML_PROMPT_MIN))
			{
				min = (IDiscrete) newObject;
			}
			else if (eleName.equals(XML_PROMPT_MAX))
			{
				max = (IDiscrete) newObject;
			}
			else if (eleName.equals(XML_PROMPT_CONSTANTINITIALVALUES))
			{
				if(newObject != null)
					constantInitialValues.add((IPromptValue) newObject);
			}
			else if (eleName.equals(XML_PROMPT_FUNCTIONINITIALVALUES))
			{
				if(newObject != null)
				{
					// The function list is only created on its first element, so a prompt saved
					// with no function values reads back with null.
					if (functionInitialValues == null)
						functionInitialValues = new PromptValueList();
					functionInitialValues.add((IPromptValue) newObject);
				}
			}
			else if (eleName.equals(XML_PROMPT_CURRENTVALUES))
			{
				if(newObject != null)
					currentValues.add((IPromptValue) newObject);
			}
			else if (eleName.equals(XML_PROMPT_LOV))
			{
				lov = (ICursorLOV) newObject;
			}
			
			return newObject;
		}
		
		public void endElement(String eleName, Map<Object, Object> objState)
		{
			
		}
		
		/**
		 * Fields are assigned directly rather than through the setters, so reading ValueType or
		 * the allow flags does not trigger clearValues and wipe values already read.
		 */
		public void readElement(String eleName, String val, Attributes attrs, Map<Object, Object> objState)
		{
			if (eleName.equals(XML_PROMPT_UUID))
			{
				uuid = UUID.fromString(val);
			}
			else if (eleName.equals(XML_PROMPT_PROMPTTEXT))
			{
				promptText = val;
			}
			else if (eleName.equals(XML_PROMPT_VALUETYPE))
			{
				valueType = PromptValueType.from_string(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWNOVALUES))
			{
				allowNoValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWNULLVALUES))
			{
				allowNullValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWMULTIPLEVALUES))
			{
				allowMultipleValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWDISCRETEVALUES))
			{
				allowDiscreteValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWRANGEVALUES))
			{
				allowRangeValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWCUSTOMVALUES))
			{
				allowCustomValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ALLOWHIERARCHYVALUES))
			{
				allowHierarchyValues = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_EDITMASK))
			{
				editMask = val;
			}
			else if (eleName.equals(XML_PROMPT_ISPASSWORD))
			{
				isPassword = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_READONLY))
			{
				readOnly = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_PERSONALIZATIONSTATUS))
			{
				// PersonalizationStatus.valueOf throws IllegalArgumentException for any text that
				// is not an enum constant name.
				personalizationStatus = PersonalizationStatus.valueOf(val);
			}
			else if (eleName.equals(XML_PROMPT_KEEPLASTVALUESELECTED))
			{
				keepLastValueSelected = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ISPREREQUISITEINFOAVAILABLE))
			{
				// Goes through the setter so that a false flag nulls the set. saveContents writes
				// this flag before the UUID elements, so the set already exists when they arrive.
				setIsPrerequisiteInfoAvailable(XMLConverter.getBooleanValue(val));
			}
			else if (eleName.equals(XML_PROMPT_DIRECTPREREQUISITEPROMPTUUIDS))
			{
				// Each saved UUID is its own element and is appended in document order; the set
				// starts non-null by default, so this also works when the flag element is absent.
				directPrerequisitePromptUUIDs.add(UUID.fromString(val));
			}
			else if (eleName.equals(XML_PROMPT_REPORTNAME))
			{
				reportName = val;
			}
			else if (eleName.equals(XML_PROMPT_PARAMETERNAME))
			{
				parameterName = val;
			}
			else if (eleName.equals(XML_PROMPT_RANGEINFO))
			{
				// The range info is saved as its integer ID and rebuilt through RangeInfoFactory
				// from that ID.
				rangeInfo = RangeInfoFactory.getRangeInfo(XMLConverter.getInt(val));
			}
			else if (eleName.equals(XML_PROMPT_ISMEMBER))
			{
				isMember = XMLConverter.getBooleanValue(val);
			}
			else if (eleName.equals(XML_PROMPT_ISCONDITIONRANGE))
			{
				isConditionRange = XMLConverter.getBooleanValue(val);
			}
		}
		
		public void save(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
			Properties attrs = SerializationHelper.getHeaderAttributes(sTypeName);
			writer.writeStartElement(sTypeName, attrs);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTypeName);
		}
		
		public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeStartObjectElement(sTag, "2", this, ctxt);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTag);
		}
		
		/**
		 * The element order here matches what readElement and createMember handle. uuid must be
		 * non-null, and the value lists are written one element per value, with the function
		 * values written only when the list exists.
		 */
		public void saveContents(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeTextElement(XML_PROMPT_UUID, uuid.toString(), null);
			writer.writeTextElement(XML_PROMPT_PROMPTTEXT, promptText, null);
			writer.writeEnumElement(XML_PROMPT_VALUETYPE, valueType, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWNOVALUES, allowNoValues, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWNULLVALUES, allowNullValues, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWMULTIPLEVALUES, allowMultipleValues, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWDISCRETEVALUES, allowDiscreteValues, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWRANGEVALUES, allowRangeValues, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWCUSTOMVALUES, allowCustomValues, null);
			writer.writeBooleanElement(XML_PROMPT_ALLOWHIERARCHYVALUES, allowHierarchyValues, null);
			writer.writeObjectElement(min, XML_PROMPT_MIN, ctxt);
			writer.writeObjectElement(max, XML_PROMPT_MAX, ctxt);
			writer.writeTextElement(XML_PROMPT_EDITMASK, editMask, null);
			writer.writeBooleanElement(XML_PROMPT_ISPASSWORD, isPassword, null);
			writer.writeBooleanElement(XML_PROMPT_READONLY, readOnly, null);
			writer.writeEnumElement(XML_PROMPT_PERSONALIZATIONSTATUS, personalizationStatus, null);
			
			for (IPromptValue promptValue : constantInitialValues)
			{
				writer.writeObjectElement(promptValue, XML_PROMPT_CONSTANTINITIALVALUES, ctxt);
			}

			if (functionInitialValues != null)
			{
				for (IPromptValue promptValue : functionInitialValues)
					writer.writeObjectElement(promptValue, XML_PROMPT_FUNCTIONINITIALVALUES, ctxt);
			}
			
			for (IPromptValue promptValue : currentValues)
			{
				writer.writeObjectElement(promptValue, XML_PROMPT_CURRENTVALUES, ctxt);
			}
			
			writer.writeBooleanElement(XML_PROMPT_KEEPLASTVALUESELECTED, keepLastValueSelected, null);
			// The availability flag is written before the UUIDs so that readElement rebuilds or
			// discards the set before any UUID element is read.
			writer.writeBooleanElement(XML_PROMPT_ISPREREQUISITEINFOAVAILABLE, getIsPrerequisiteInfoAvailable(), null);

			if (directPrerequisitePromptUUIDs != null)
			{
				for (UUID prerequisiteUUID : directPrerequisitePromptUUIDs)
				{
					writer.writeTextElement(XML_PROMPT_DIRECTPREREQUISITEPROMPTUUIDS, prerequisiteUUID.toString(), null);
				}
			}
			
			writer.writeTextElement(XML_PROMPT_REPORTNAME, reportName, null);
			writer.writeTextElement(XML_PROMPT_PARAMETERNAME, parameterName, null);
			writer.writeObjectElement(lov, XML_PROMPT_LOV, ctxt);
			// Only the ID is written; readElement turns it back into an IRangeInfo through
			// RangeInfoFactory.
			writer.writeIntElement(XML_PROMPT_RANGEINFO, rangeInfo.getID(), null);
			writer.writeBooleanElement(XML_PROMPT_ISMEMBER, isMember, null);
			writer.writeBooleanElement(XML_PROMPT_ISCONDITIONRANGE, isConditionRange, null);
		}
		
		public void startElement(String eleName, Map<Object, Object> objState, Attributes attrs)
		{
			
		}

		/**
		 * Builds a default prompt and lets copyTo overwrite it, so the clone keeps this prompt's
		 * UUID rather than the random one.
		 */
		public Object clone(boolean deepClone) 
		{
			Prompt prompt = new Prompt();
			copyTo(prompt, deepClone);
			return prompt;
		}

		/**
		 * Copies every field onto an existing Prompt. A deep copy duplicates the bound values and
		 * value lists, while a shallow copy shares min, max and the function list. The two final
		 * value lists are always refilled in place on the destination.
		 */
		public void copyTo(Object destObject, boolean bDeep)
		{
			Prompt destPrompt = (Prompt) destObject;
			destPrompt.uuid = uuid;
			destPrompt.promptText = promptText;
			destPrompt.valueType = valueType;
			destPrompt.allowNoValues = allowNoValues;
			destPrompt.allowNullValues = allowNullValues;
			destPrompt.allowMultipleValues = allowMultipleValues;
			destPrompt.allowDiscreteValues = allowDiscreteValues;
			destPrompt.allowRangeValues = allowRangeValues;
			destPrompt.allowCustomValues = allowCustomValues;
			destPrompt.allowHierarchyValues = allowHierarchyValues;
			destPrompt.isConditionRange = isConditionRange;
			
			// For a deep copy, the bound is copied into the destination's existing object when
			// CloneUtil allows it; otherwise a clone replaces it. A null min is shared as is.
			if (min != null && bDeep)
			{
				if (CloneUtil.canCopyTo(min, destPrompt.min))
					min.copyTo(destPrompt.min, bDeep);
				else
					destPrompt.min = (IDiscrete)min.clone(bDeep);
			}
			else
				destPrompt.min = min;
				
			if (max != null && bDeep)
			{
				if (CloneUtil.canCopyTo(max, destPrompt.max))
					max.copyTo(destPrompt.max, bDeep);
				else
					destPrompt.max = (IDiscrete)max.clone(bDeep);
			}
			else
				destPrompt.max = max;
			
			destPrompt.editMask = editMask;
			destPrompt.isPassword = isPassword;
			destPrompt.readOnly = readOnly;
			destPrompt.personalizationStatus = personalizationStatus;

			// constantInitialValues is final on the destination, so even the clone branch copies
			// into it with set rather than replacing the reference.
			if (bDeep)
			{
				if (CloneUtil.canCopyTo(constantInitialValues, destPrompt.constantInitialValues))
					constantInitialValues.copyTo(destPrompt.constantInitialValues, bDeep);
				else
					destPrompt.constantInitialValues.set((IPromptValueList) constantInitialValues.clone(bDeep));
			}
			else
				destPrompt.constantInitialValues.set(constantInitialValues);

			// A null function list, or a shallow copy, shares the reference, so after a shallow
			// copy both prompts hold the same function list object.
			if (functionInitialValues != null && bDeep)
			{
				if (CloneUtil.canCopyTo(functionInitialValues, destPrompt.functionInitialValues))
					functionInitialValues.copyTo(destPrompt.functionInitialValues, bDeep);
				else
					destPrompt.functionInitialValues = (IPromptValueList) functionInitialValues.clone(bDeep);
			}
			else
				destPrompt.functionInitialValues = functionInitialValues;

			if (bDeep)
			{
				if (CloneUtil.canCopyTo(currentValues, destPrompt.currentValues))
					currentValues.copyTo(destPrompt.currentValues, bDeep);
				else
					destPrompt.currentValues.set((IPromptValueList) currentValues.clone(bDeep));
			}
			else
				destPrompt.currentValues.set(currentValues);

			destPrompt.keepLastValueSelected = keepLastValueSelected;
			// A null source set makes the destination unavailable too; otherwise the UUIDs are
			// copied into the destination's own set in order, made anew if it was unavailable.
			if (directPrerequisitePromptUUIDs == null)
			{
				destPrompt.directPrerequisitePromptUUIDs = null;
			}
			else
			{
				if (destPrompt.directPrerequisitePromptUUIDs == null)
					destPrompt.directPrerequisitePromptUUIDs = new LinkedHashSet<UUID>();
				destPrompt.directPrerequisitePromptUUIDs.clear();
				destPrompt.directPrerequisitePromptUUIDs.addAll(directPrerequisitePromptUUIDs);
			}
			// reportName, parameterName, lov, promptUnit and rangeInfo are copied by reference, not cloned.
			destPrompt.reportName = reportName;
			destPrompt.parameterName = parameterName;
			destPrompt.lov = lov;
			destPrompt.promptUnit = promptUnit;
			destPrompt.rangeInfo = rangeInfo;
			destPrompt.isMember = isMember;
		}

		/**
		 * Compares field by field with CloneUtil helpers and stops at the first difference.
		 * promptUnit is not compared, so two equal prompts may sit in different units.
		 */
		public boolean hasContent(Object obj)
		{
			if (!(obj instanceof Prompt))
				return false;
			Prompt prompt = (Prompt) obj;

			if (!CloneUtil.equalObjects(uuid, prompt.uuid))
				return false;
			
			if (!CloneUtil.equalStrings(promptText, prompt.promptText))
				return false;

			if (valueType != prompt.valueType)
				return false;

			if (allowNoValues != prompt.allowNoValues)
				return false;
			
			if (allowNullValues != prompt.allowNullValues)
				return false;

			if (allowMultipleValues != prompt.allowMultipleValues)
				return false;

			if (allowDiscreteValues != prompt.allowDiscreteValues)
				return false;

			if (allowRangeValues != prompt.allowRangeValues)
				return false;

			if (isConditionRange != prompt.isConditionRange)
				return false;

			if (allowCustomValues != prompt.allowCustomValues)
				return false;

			if (allowHierarchyValues != prompt.allowHierarchyValues)
				return false;

			if (!CloneUtil.equalObjects(min, prompt.min))
				return false;

			if (!CloneUtil.equalObjects(max, prompt.max))
				return false;

			if (!CloneUtil.equalStrings(editMask, prompt.editMask))
				return false;

			if (isPassword != prompt.isPassword)
				return false;

			if (readOnly != prompt.readOnly)
				return false;

			if (personalizationStatus != prompt.personalizationStatus)
				return false;
			
			if (!CloneUtil.hasContent(constantInitialValues, prompt.constantInitialValues))
				return false;

			if (!CloneUtil.hasContent(functionInitialValues, prompt.functionInitialValues))
				return false;

			if (!CloneUtil.hasContent(currentValues, prompt.currentValues))
				return false;

			if (keepLastValueSelected != prompt.keepLastValueSelected)
				return false;

			if (!CloneUtil.equalSets(directPrerequisitePromptUUIDs, prompt.directPrerequisitePromptUUIDs))
				return false;
			
			if (!CloneUtil.equalStrings(reportName, prompt.reportName))
				return false;
			
			if (!CloneUtil.equalStrings(parameterName, prompt.parameterName))
				return false;
			
			// The LOV is compared by content through CloneUtil, not by reference, unlike the
			// sharing done by copyTo.
			if (!CloneUtil.hasContent(lov, prompt.lov))
				return false;
	
			if (!CloneUtil.equalObjects(rangeInfo, prompt.rangeInfo))
				return false;

			if (isMember != prompt.isMember)
				return false;

			return true;
		}
	}
	
	/**
	 * Request for one page of LOV data: which report and prompt, the fetch options, the
	 * prerequisite values and a hierarchy path. It is reported as a CRLOV rowset and compared by
	 * value.
	 */
	public static class LOVRowsetDescription implements ILOVRowsetDescription
	{
		private static final String XML_LOVROWSETDESCRIPTION_REPORTNAME = "ReportName";
		private static final String XML_LOVROWSETDESCRIPTION_PROMPTUUID = "PromptUUID";
		private static final String XML_LOVROWSETDESCRIPTION_LOVDATAFETCHOPTIONS = "LovDataFetchOptions";
		private static final String XML_LOVROWSETDESCRIPTION_PREREQUISITEPROMPTVALUES = "prerequisitePromptValues";
		private static final String XML_LOVROWSETDESCRIPTION_PATH = "Path";
		
		private String reportName;
		private UUID promptUUID;
		private ILOVDataFetchOptions lovDataFetchOptions;
		private IPromptUUIDToValuesMap prerequisitePromptValues;
		/**
		 * Starts as an empty list, so getPath never meets null unless XML reading sets a null Path
		 * object.
		 */
		private IPromptValueList path  = new PromptValueList();
		
		// required for serialisation
		public LOVRowsetDescription()
		{
			
		}
		
		/**
		 * Only the path is flattened value by value; a null path leaves it empty. The other
		 * arguments are stored as given.
		 */
		LOVRowsetDescription(String reportName, UUID promptUUID, ILOVDataFetchOptions lovRowsetFetchOptions,
				IPromptUUIDToValuesMap prerequisitePromptValues, IPromptValueList path)
		{
			this.reportName = reportName;
			this.promptUUID = promptUUID;
			this.lovDataFetchOptions = lovRowsetFetchOptions;
			this.prerequisitePromptValues = prerequisitePromptValues;
			
			if (path != null)
			{
				for (IPromptValue promptValue : path)
					this.path.add(CRPromptValue.makeFlatPromptValue(promptValue));
			}
		}

		public RowsetType getRowsetType()
		{
			return IRowsetDescription.RowsetType.CRLOV;
		}

		public String getReportName()
		{
			return reportName;
		}
		
		public UUID getPromptUUID()
		{
			return promptUUID;
		}
		
		public ILOVDataFetchOptions getLOVDataFetchOptions()
		{
			return lovDataFetchOptions;
		}
		
		public IPromptUUIDToValuesMap getPrerequisitePromptValues()
		{
			return prerequisitePromptValues;
		}

		/**
		 * Returns a copy so that callers cannot change a description that may already have been
		 * hashed.
		 */
		public IPromptValueList getPath()
		{
			return path.copy();
		}
		
		public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map<Object, Object> objState, boolean[] loaded)
		{
			Object newObject = ClassFactory.createObject(attrs, ctxt, loaded);
			
			if (eleName.equals(XML_LOVROWSETDESCRIPTION_LOVDATAFETCHOPTIONS))
			{
				lovDataFetchOptions = (ILOVDataFetchOptions) newObject;
			}
			else if (eleName.equals(XML_LOVROWSETDESCRIPTION_PREREQUISITEPROMPTVALUES))
			{
				prerequisitePromptValues = (IPromptUUIDToValuesMap) newObject;
			}
			else if (eleName.equals(XML_LOVROWSETDESCRIPTION_PATH))
			{
				// A Path element replaces the whole list with the deserialized object as it
				// stands, without the flattening the constructor applies.
				path = (IPromptValueList) newObject;
			}
			return newObject;
		}
		
		public void endElement(String eleName, Map<Object, Object> objState)
		{
			
		}
		
		/**
		 * Only the two text fields are read here; the options, prerequisite map and path arrive as
		 * objects through createMember.
		 */
		public void readElement(String eleName, String val, Attributes attrs, Map<Object, Object> objState)
		{
			if (eleName.equals(XML_LOVROWSETDESCRIPTION_PROMPTUUID))
			{
				promptUUID = UUID.fromString(val);
			}
			else if (eleName.equals(XML_LOVROWSETDESCRIPTION_REPORTNAME))
			{
				reportName = val;
			}
		}
		
		public void save(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
			Properties attrs = SerializationHelper.getHeaderAttributes(sTypeName);
			writer.writeStartElement(sTypeName, attrs);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTypeName);
		}
		
		public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeStartObjectElement(sTag, "2", this, ctxt);
			saveContents(writer, ctxt);
			writer.writeEndElement(sTag);
		}
		
		/**
		 * promptUUID must be set, since its toString runs unconditionally; the object fields are
		 * handed to the writer as they are, including null.
		 */
		public void saveContents(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
		{
			writer.writeTextElement(XML_LOVROWSETDESCRIPTION_REPORTNAME, reportName, null);
			writer.writeTextElement(XML_LOVROWSETDESCRIPTION_PROMPTUUID, promptUUID.toString(), null);
			writer.writeObjectElement(lovDataFetchOptions, XML_LOVROWSETDESCRIPTION_LOVDATAFETCHOPTIONS, ctxt);
			writer.writeObjectElement(prerequisitePromptValues, XML_LOVROWSETDESCRIPTION_PREREQUISITEPROMPTVALUES, ctxt);
			writer.writeObjectElement(path, XML_LOVROWSETDESCRIPTION_PATH, ctxt);
		}
		
		public void startElement(String eleName, Map<Object, Object> objState, Attributes attrs)
		{
			
		}
		
		/**
		 * Combines the same five fields that equals compares, each null counting as 0. With every
		 * field null the result is 31 to the power 5, that is 28629151.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((lovDataFetchOptions == null) ? 0 : lovDataFetchOptions.hashCode());
			result = prime * result
					+ ((path == null) ? 0 : path.hashCode());
			result = prime
					* result
					+ ((prerequisitePromptValues == null) ? 0
							: prerequisitePromptValues.hashCode());
			result = prime * result
					+ ((promptUUID == null) ? 0 : promptUUID.hashCode());
			result = prime * result
					+ ((reportName == null) ? 0 : reportName.hashCode());
			return result;
		}

		/**
		 * Two descriptions are equal only when they are of exactly the same class and all five
		 * fields match, with null matching only null; this agrees with hashCode.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LOVRowsetDescription other = (LOVRowsetDescription) obj;
			if (lovDataFetchOptions == null)
			{
				if (other.lovDataFetchOptions != null)
					return false;
			}
			else if (!lovDataFetchOptions.equals(other.lovDataFetchOptions))
				return false;
			if (path == null)
			{
				if (other.path != null)
					return false;
			}
			else if (!path.equals(other.path))
				return false;
			if (prerequisitePromptValues == null)
			{
				if (other.prerequisitePromptValues != null)
					return false;
			}
			else if (!prerequisitePromptValues
					.equals(other.prerequisitePromptValues))
				return false;
			if (promptUUID == null)
			{
				if (other.promptUUID != null)
					return false;
			}
			else if (!promptUUID.equals(other.promptUUID))
				return false;
			if (reportName == null)
			{
				if (other.reportName != null)
					return false;
			}
			else if (!reportName.equals(other.reportName))
				return false;
			return true;
		}
	}
	
	/**
	 * Immutable bundle passed down the IContainer chain: whether to reset current values, the
	 * previous values keyed by parameter address, and the LOV's share.
	 */
	public static class RSInfoForPrompt
	{
		private final boolean updateCurrentValues;
		/**
		 * Stored by reference. Prompt looks values up by ParameterAddress built from its report
		 * and parameter names, so the keys must compare equal on those two names.
		 */
		private final Map<ParameterAddress, IPromptValueList> previousPromptValues;
		private final RSInfoForLOV rsInfoForLOV;

		
		public RSInfoForPrompt(boolean updateCurrentValues, Map<ParameterAddress, IPromptValueList> previousPromptValues, RSInfoForLOV rsInfoForLOV)
		{
			this.updateCurrentValues = updateCurrentValues;
			this.previousPromptValues = previousPromptValues;
			this.rsInfoForLOV = rsInfoForLOV;
		}
		
		public boolean isUpdateCurrentValues()
		{
			return updateCurrentValues;
		}

		public Map<ParameterAddress, IPromptValueList> getPreviousPromptValues()
		{
			return previousPromptValues;
		}
		
		public RSInfoForLOV getRsInfoForLOV()
		{
			return rsInfoForLOV;
		}
		
		/**
		 * Implemented by PromptingInfo, which forwards to every prompt, and by Prompt, which
		 * applies the values and forwards RSInfoForLOV to its LOV.
		 */
		public interface IContainer
		{
			void setRSInfoForPrompt(RSInfoForPrompt rsInfoForPrompt);
		}
	}
	
	/**
	 * Immutable pair of report source and report state handed to an LOV so that it can fetch its
	 * data.
	 */
	public static class RSInfoForLOV
	{
		private final IReportSource reportSource;
		private final IReportStateInfo reportStateInfo;
		
		public RSInfoForLOV(IReportSource reportSource, IReportStateInfo reportStateInfo)
		{
			this.reportSource = reportSource;
			this.reportStateInfo = reportStateInfo;
		}
		
		public IReportSource getReportSource()
		{
			return reportSource;
		}
		
		public IReportStateInfo getReportStateInfo()
		{
			return reportStateInfo;
		}
		
		/**
		 * Receiver for RSInfoForLOV; Prompt.setRSInfoForPrompt calls it on the prompt's LOV.
		 */
		public interface IContainer
		{
			void setRSInfoForLOV(RSInfoForLOV rsInfoForLOV);
		}
	}
}
