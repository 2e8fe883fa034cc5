package com.torvevia.sdk.plugin.desktop.htmlwhitelist;

import com.dranetor.sdk.exception.SDKException;

import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

/**
 * This is base interface for {@link IHTMLWhiteList}. It provides read access to the HTML white list
 * stored in the <code>SI_HTML_WHITE_LIST</code> property.
 */
public interface IHTMLWhiteListBase
{

    /**
     * Kind of the object to create. This field is required when generating a new object.
     */
    public static final String KIND = "HTMLWhiteList";

    /**
     * ProgID of the object to create. This field is required when generating a new object.
     */
    public static final String PROGID = "CrystalEnterprise.HTMLWhiteList";

    /**
     * This method provides map of the HTML Whitelist. It returns the map of tag to attributes list where key is HTML tag name and map values
     * indicates a list of attributes that should be allowed for the tag.
     * 
     * @return the map of HTML White List.
     * @throws SDKException
     *             If the white list cannot be read.
     */
    public Map<String, List<String>> getHTMLWhiteList()
            throws SDKException;

    /**
     * This method provides the JSON object of the HTML Whitelist.
     * This <code>JSONObject</code> is get from the property <code>SI_HTML_WHITE_LIST</code> of the current object.
     * 
     * @return org.codehaus JSONObject.
     * @throws SDKException
     *             If the white list cannot be read.
     */
    public JSONObject getHTMLWhiteListAsJSON()
            throws SDKException;

}
