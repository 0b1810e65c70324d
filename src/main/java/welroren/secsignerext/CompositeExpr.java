/*
 * Keeps an ordered list of child expression nodes that subclasses fill through addStep, and builds
 * tree-wide operations from it. size adds up the children's sizes, so an empty composite counts 0.
 * dump prints the class name, then each child one level deeper.
 */
package welroren.secsignerext;

import java.util.LinkedList;

public class CompositeExpr extends ExpressionNode {
      private LinkedList<ExpressionNode> steps = new LinkedList<>();
      
      public void addStep(ExpressionNode step) {
          this.steps.add(step);
    }
    
    @Override
    public int size() {
        int n = 0;
        for (ExpressionNode step : this.steps)
            n += step.size(); 
        return n;
    }
    
    /**
     * Position 0 uses getFirst, which throws NoSuchElementException on an empty list; any other
     * position throws IndexOutOfBoundsException when out of range.
     */
    protected ExpressionNode getStep(int pos) {
        if (pos == 0)
          return this.steps.getFirst(); 
        return this.steps.get(pos);
    }
    
    @Override
    public String dump(String indent, boolean childrenOnly) {
        StringBuilder buffer = new StringBuilder();
        // The indent is prepended only when the flag is true. Children are dumped with true and
        // three more spaces, so each nested level starts further right.
        if (childrenOnly)
            buffer.append(indent); 
        String childIndet = indent + "   ";
        buffer.append(getClass().getName());
        buffer.append("\r\n");
        for (ExpressionNode step : this.steps)
            buffer.append(step.dump(childIndet, true)).append("\r\n"); 
        return buffer.toString();
    }
}
