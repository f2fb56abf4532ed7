/*
 * Keeps an in-memory registry that maps resource URLs to local file paths as URLResourceCode
 * entries in a list. Lookups, checks and removal scan the list in order and compare URLs by exact
 * string equality.
 */
package gob.pe.contraloria.core;

import gob.pe.galrarel.beans.URLResourceCode;

import java.util.ArrayList;
import java.util.List;

public class WebResouceManagerCore {

    /**
     * Keeps entries in insertion order. The same URL can appear more than once, since registration
     * does not check for it.
     */
    List<URLResourceCode> listURLResourcesCodes = new ArrayList<>();

    /**
     * Reports a match as soon as the first entry with an equal URL is found. A null argument never
     * matches.
     */
    public boolean isURLRegisted(String _url) {
        for (int i = 0; i < listURLResourcesCodes.size(); i++) {
            URLResourceCode item = listURLResourcesCodes.get(i);
            if (item.urlResource.equals(_url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the earliest registered entry for the URL, or null when there is none.
     */
    public URLResourceCode getURLResouceCode(String _url) {
        for (int i = 0; i < listURLResourcesCodes.size(); i++) {
            URLResourceCode item = listURLResourcesCodes.get(i);
            if (item.urlResource.equals(_url)) {
                return item;
            }
        }
        return null;
    }

    public void registerUrlResouce(String _url, String _pathFile) {
        listURLResourcesCodes.add(new URLResourceCode(_url, _pathFile));
    }

    /**
     * Removes only the first matching entry and then stops, so any later duplicates stay
     * registered.
     */
    public void unRegisterUrl(String _url) {
        for (int i = 0; i < listURLResourcesCodes.size(); i++) {
            URLResourceCode item = listURLResourcesCodes.get(i);
            if (item.urlResource.equals(_url)) {
                listURLResourcesCodes.remove(i);
                break;
            }
        }
    }


}
