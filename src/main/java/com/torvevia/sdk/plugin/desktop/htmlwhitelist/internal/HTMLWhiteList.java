/*
 * Reads the HTML white list kept in the SI_HTML_WHITE_LIST property of an info object and offers
 * it as a JSON object or as a map from tag name to allowed attribute names. The map is built from
 * the JSON, so the property is parsed at most once per instance, on the first call of either
 * getter, and the result is cached. Missing, empty or malformed content gives an empty result
 * rather than an exception. The class also wraps the listener for event 2 so that the event fails
 * while the object is still new.
 */
package com.torvevia.sdk.plugin.desktop.htmlwhitelist.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.htmlwhitelist.IHTMLWhiteList;
import com.torvevia.sdk.plugin.desktop.htmlwhitelist.IHTMLWhiteListBase;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.ObjectID_Ex;
import com.dranetor.sdk.exception.SDKException;
import com.dranetor.sdk.occa.infostore.IInfoObjects;
import com.dranetor.sdk.occa.infostore.internal.AbstractInfoObject;
import com.dranetor.sdk.occa.infostore.internal.AbstractInfoObjectEventListener;
import com.dranetor.sdk.occa.infostore.internal.IInfoObjectEvent;
import com.dranetor.sdk.occa.infostore.internal.IInfoObjectEventListener;
import com.dranetor.sdk.occa.security.internal.ISecuritySession;
import com.dranetor.sdk.properties.IProperty;
import com.dranetor.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class  HTMLWhiteList extends AbstractInfoObject implements IHTMLWhiteList
{
    private static final ILogger LOG = LoggerManager.getLogger("com.torvevia.sdk.plugin.desktop.htmlwhitelist.internal.HTMLWhiteList");
    
    /**
     * Cache filled on the first read and never cleared in this class, so later changes to the
     * property are not seen by this instance.
     */
    private JSONObject m_json;
    
   
    /** {@inheritDoc} */
    public void initialize(ISecuritySession session, IInfoObjects infoObjects, ObjectID_Ex oidVal, short creationMethod) throws SDKException {
        super.initialize(session, infoObjects, oidVal, creationMethod);


    }
    
    /** {@inheritDoc} */
    @Override
    public IInfoObjectEventListener getInfoObjectEventListener(int eventID)
    {
        // Kept so that every other event ID returns the base listener unchanged, and so the
        // wrapper for event 2 can hand on to it.
        final IInfoObjectEventListener superListener = super.getInfoObjectEventListener(eventID);
        
        switch (eventID)
        {
        
        case 2:
            // A new white list object cannot be saved
            return new AbstractInfoObjectEventListener() {
                
                @Override
                protected IInfoObjectEventListener getSuperEventListener() {
                    return superListener;
                }
                
                @Override
                protected void processEvent(IInfoObjectEvent event) throws SDKException {
                    // isNew() is checked when the event fires, not when the listener is made, so
                    // the same object passes once it is no longer new.
                    if (HTMLWhiteList.this.isNew())
                    {
                        throw new SDKException.PluginInitialization(IHTMLWhiteListBase.PROGID);
                    }
                }
            };
        
            
        }
        

        
        return superListener;

    }
    

    /** {@inheritDoc} */
    @Override
    public Map<String, List<String>> getHTMLWhiteList() throws SDKException
    {
        // A JSONException leaves this map holding only the tags converted before the bad entry,
        // e.g. {"a":["href"],"b":5} may give just a mapped to [href], depending on key order.
        Map<String, List<String>> retMap = new HashMap<>();
        JSONObject json = getHTMLWhiteListAsJSON();
        try
        {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = json.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                // A value that is not an array throws here and ends the whole loop, not just this
                // tag.
                JSONArray tagAr = json.getJSONArray(key);
                List<String> attrArray = new ArrayList<>(tagAr.length());
                for(int i = 0; i < tagAr.length(); i++)
                {
                    attrArray.add(tagAr.getString(i));
                }
                
                retMap.put(key, attrArray);
            }
        }
        catch (JSONException e)
        {
            LOG.error("HTML White List content is incorrect.", e);
        }
        
        return retMap;
    }
    
    /** {@inheritDoc} */
    @Override
    public JSONObject getHTMLWhiteListAsJSON() throws SDKException
    {
        if (m_json == null)
        {
            // A missing property and a null value are treated alike; otherwise the value's
            // toString() is what gets parsed.
            final IProperty prop = properties().getProperty(PropertyIDs.SI_HTML_WHITE_LIST);
            if (prop == null)
            {
                // No HTML white list property so use an empty JSON object
                m_json = new JSONObject();
            } else {
                final Object obj = prop.getValue();
                if (obj == null)
                {
                    // No value stored so use an empty JSON object
                    m_json = new JSONObject();
                    
                } else {
                    try
                    {
                        m_json = new JSONObject(obj.toString());

                    }
                    catch (JSONException e)
                    {
                        // Logged rather than rethrown, and the empty object is cached, so the
                        // error is logged once and callers always get a non-null object.
                        LOG.error("HTML White List content is incorrect.", e);
                        m_json = new JSONObject();
                    }
                }
            }
        }

        return m_json;
    }

}
