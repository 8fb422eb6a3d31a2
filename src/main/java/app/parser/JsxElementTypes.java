/*
 * Exposes one shared set of the two node type names for self-closing and opening JSX elements.
 */
package app.parser;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class JsxElementTypes {
   private static final Set<String> jsxElementTypes = SetsKt.setOf(new String[]{"jsx_self_closing_element", "jsx_opening_element"});

   /**
    * Every call returns the same set instance built once at class load.
    */
   public static final Set<String> getJsxElementTypes() {
      return jsxElementTypes;
   }
}
