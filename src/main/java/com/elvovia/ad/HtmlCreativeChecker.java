/*
 * Reports whether a layout has at least one resource whose content type is HTML; an empty resource
 * list gives false.
 */
package com.elvovia.ad;

final class HtmlCreativeChecker {

    public static boolean hasHtmlCreative(final AdData.AdCreative.AdLayout layout) {
        for (AdData.AdCreative.AdResource resource : layout.resources) {
            if (resource.content.type == AdData.AdCreative.ResourceType.HTML) return true;
        }
        return false;
    }
}
