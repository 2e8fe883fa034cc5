/*
 * Holds an ordered list of CatalogItem objects that refuses null entries and can copy, compare and
 * write itself as XML. Reading goes through createMember, which builds each child from its
 * attributes and appends it only when the element is named CatalogItem. Writing goes through
 * either save overload, and both hand off to saveContents, which writes every item under that same
 * CatalogItem tag so the output reads back in the same order. The copy constructor and clone both
 * go through copyTo, which decides for each element whether to share it or clone it.
 */
package com.dranetor.sdk.occa.report.data;

import com.dranetor.client.helper.CloneUtil;
import com.dranetor.client.helper.XMLSerializationHelper;
import com.dranetor.sdk.occa.report.lib.IClone;
import com.dranetor.sdk.occa.report.lib.ReportSDKClassCastException;
import com.dranetor.sdk.occa.report.lib.ReportSDKNullPointerException;
import com.dranetor.xml.serialization.ClassFactory;
import com.dranetor.xml.serialization.IXMLSerializable;
import com.dranetor.xml.serialization.XMLConverter;
import com.dranetor.xml.serialization.XMLSerializationContext;
import com.dranetor.xml.serialization.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;

/*
        The base clone implementation in ArrayList is a shallow copy.
        copyTo performs a deep copy of all elements that are cloneable when a deep copy is requested.
*/
public class CatalogItems extends ArrayList<CatalogItem> implements IClone, IXMLSerializable
{
    /// <summary>
    /// Initialize a new instance of CatalogItems by copying from another CatalogItems object.
    /// </summary>
    public CatalogItems(CatalogItems src)
    {
        // Deep copy: each element that implements IClone is cloned into this new list rather than
        // shared with src.
        src.copyTo(this, true);
    }


    /// <summary>
    /// Initialize a new instance of CatalogItems.
    /// </summary>
    public CatalogItems()
    {
    }


    public Object createMember(String eleName, Attributes attrs, XMLSerializationContext ctxt, Map objState, boolean[] bLoaded)
    {
         // The factory picks the concrete class from the element's attributes, and the cast fails
         // if it builds something that is not a CatalogItem.
         CatalogItem newObj = (CatalogItem) ClassFactory.createObject(attrs, ctxt, bLoaded);
         // Only children named CatalogItem join the list; any other element is still created and
         // returned, but it is not stored.
         if (eleName.equals(XML_TAG_CATALOGITEM) && newObj != null)
         {
              add(newObj);
         }

         return newObj;
    }

    
    public void endElement(String eleName, Map objState)
    {
    }


    public CatalogItem getCatalogItem(int index)
    {
        return get(index);
    }


    public void readElement(String eleName, String sVal, Attributes attrs, Map objState)
    {
    }


    public void save(XMLWriter writer, XMLSerializationContext ctxt) throws IOException
    {
        String sTypeName = XMLConverter.getXMLFromClassName(this.getClass().getName());
        // Header attributes come from the runtime class name, so a subclass writes its own type
        // name under the same fixed root tag.
        Properties attrs = XMLSerializationHelper.getHeaderAttributes(sTypeName);
        writer.writeStartElement(XML_TAG_CATALOGITEMS, attrs);
        saveContents(writer, ctxt);
        writer.writeEndElement(XML_TAG_CATALOGITEMS);
    }


    public void save(XMLWriter writer, String sTag, XMLSerializationContext ctxt) throws java.io.IOException
    {
        // Nested form: the caller chooses the tag and the writer emits the object header for this
        // list.
        writer.writeStartObjectElement(sTag, "2", this, ctxt);
        saveContents(writer, ctxt);
        writer.writeEndElement(sTag);
    }


    public void saveContents(XMLWriter writer, XMLSerializationContext ctxt) throws java.io.IOException
    {
        // Items are written in list order, which is the order createMember appends them on
        // reading.
        int nItems = size();
        //Container can't be null.
        for (int itemN = 0; itemN < nItems; itemN++)
        {
            CatalogItem item = getCatalogItem(itemN);
            item.save(writer, XML_TAG_CATALOGITEM, ctxt);
        }
    }


    public void startElement(String eleName, Map objState, Attributes attrs)
    {
    }


    public boolean add(CatalogItem o)
    {
        // Null is refused here, and copyTo and createMember both add through this method, so those
        // paths never store a null element.
        if (o == null)
        {
            throw new ReportSDKNullPointerException("CRSDK00001329");
        }
        if (!(o instanceof CatalogItem))
        {
             throw new ReportSDKClassCastException("CRSDK00001860");
        }
        return super.add(o);
    }


    public void add(int index, CatalogItem element)
    {
        // The indexed insert keeps the same no-null rule, and range checks on index are left to
        // ArrayList.
        if (element == null)
        {
            throw new ReportSDKNullPointerException("CRSDK00001330");
        }
        if (!(element instanceof CatalogItem))
        {
             throw new ReportSDKClassCastException("CRSDK00001861");
        }
        super.add(index, element);
    }


    public Object clone(boolean deepClone)
    {
        Object oDest = null;
        try 
        {
            // Instantiating the runtime class keeps a subclass a subclass; if the no-argument
            // constructor cannot be called, both exceptions are swallowed and null is returned.
            oDest = getClass().newInstance();
        }
        catch (InstantiationException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        if (oDest != null)
        {
            copyTo(oDest, deepClone);
        }
        return oDest;    
    }


    final public void copyTo(Object dest, boolean deepCopy)
    {
        if (dest == null)
        {
            throw new ReportSDKNullPointerException("CRSDK00001331");
        }
        if (!(dest instanceof CatalogItems))
        {
            throw new ReportSDKClassCastException("CRSDK00001862");
        }
        CatalogItems vDest = (CatalogItems)dest;

        // We can't simply use addAll when cloning because
        //  we want to clone each element in the list.
        vDest.clear();
        // The destination was cleared first, so afterwards it holds exactly this list's elements
        // in order: a three-item source always leaves three items, whatever dest held before.
        int count = size();
        for (int i = 0; i < count; i++)
        {
            Object srcObj = get(i);
            // An element is cloned only when deepCopy is true and it implements IClone; otherwise
            // both lists share the same instance.
            if (srcObj instanceof IClone && deepCopy)
            {
                Object destObj = ((IClone)srcObj).clone(deepCopy);
                vDest.add((CatalogItem)destObj);
            }
            else
            {
                vDest.add((CatalogItem)srcObj);
            }
        }
    }

    
    public boolean hasContent(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof CatalogItems))
        {
            return false;
        }

        CatalogItems vSrc = (CatalogItems)obj;
        int count = vSrc.size();
        // A length mismatch ends the check early: two items against three returns false without
        // looking at any element.
        if (this.size() != count)
        {
            return false;
        }
    
        for (int i = 0; i < count; i++)
        {
            Object obj1 = this.get(i);
            Object obj2 = vSrc.get(i);
            // Elements are paired by index, so order matters; IClone elements are compared by
            // content, and all others fall back to CloneUtil.equalObjects.
            if (obj1 instanceof IClone)
            {
                if (!CloneUtil.hasContent(obj1, obj2))
                {
                    return false;
                }
            }
            else
            {
                if (!CloneUtil.equalObjects(obj1, obj2))
                {
                    return false;
                }
            }
        }        
        return true;
    }

    private static final String XML_TAG_CATALOGITEMS  = "CrystalReports.CatalogItems";
    private static final String XML_TAG_CATALOGITEM  = "CatalogItem";
}
