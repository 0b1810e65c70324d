/*
 * Declares a page builder with nothing beyond what LocalizedPages provides.
 */
package welroren.secsignerext;

class PageBuilderStub extends LocalizedPages {

}
