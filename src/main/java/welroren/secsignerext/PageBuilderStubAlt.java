/*
 * Declares another page builder that only inherits from LocalizedPages.
 */
package welroren.secsignerext;

class PageBuilderStubAlt extends LocalizedPages {

}
