/*
 * Builds tree node formatters from semicolon-separated definition strings and tells mapping
 * formatters apart from the others.
 */
package org.ralrilin.data.tree;

public class TreeNodeFormat {

  
  public static TreeNodeFormatter initFromString(String def) {
    
    String[] elements = def.split(";");
    
    // The second field names the formatter class and the whole split array goes to its
    // constructor; unknown names give null.
    if ("DefaultTreeNodeFormatter".equals(elements[1]))
      return new DefaultTreeNodeFormatter(elements);
    if ("DefaultTreeNodeMappingFormatter".equals(elements[1]))
      return new DefaultTreeNodeMappingFormatter(elements);
    
    return null;
  }
  
  
  public static boolean isMappingFormatter(TreeNodeFormatter formatter) {
    if (formatter instanceof DefaultTreeNodeMappingFormatter)
        return true;
    return false;
  }
  
  
}
