/*
 * Builds a printable outline of a tree during a read-only VisitAll walk. Each visitor stores one
 * line of text, either a node with its right-link chain or a data item. It also registers itself
 * in the children list of the visitor passed to it as arg. print then writes the stored lines
 * depth-first, indenting one tab per level.
 */
package co.paralleluniverse.db.tree;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

final class PrettyPrint<R, T> extends VisitAll<R, T> {
    private List<PrettyPrint> children = new ArrayList<PrettyPrint>();
    private String str = null;

    PrettyPrint() {
        // VisitAll reaches every node and data item.
        super(MODE_READONLY);
    }

    @Override
    @SuppressWarnings("CloneDeclaresCloneNotSupported")
    protected PrettyPrint<R, T> clone() {
        // A copy starts with its own empty child list and no text, so it never appends into the
        // list of the visitor it was copied from.
        final PrettyPrint<R, T> pp = (PrettyPrint) super.clone();
        pp.children = new ArrayList<PrettyPrint>();
        pp.str = null;
        return pp;
    }

    @Override
    public void run(Scheduler.Task<R> task, Node<R, T> node) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.toString());
        // Right links are followed until null, so three linked nodes print as their strings joined
        // by " -> ".
        for (R ref = node.getRightLink(); ref != null; ref = ((Node<R, T>) task.get(ref)).getRightLink())
            sb.append(" -> " + task.get(ref).toString());
        this.str = sb.toString();
        super.run(task, node);
    }

    @Override
    public void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        str = data.toString();
    }

    @Override
    protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
        // Hands this visitor on as arg; setArg of the receiving visitor casts it back and adds
        // itself to its children.
        return this;
    }

    @Override
    protected void setArg(Object arg) {
        final PrettyPrint parent = (PrettyPrint) arg;
        parent.children.add(this);
        super.setArg(arg);
    }

    public void print(PrintStream out) {
        print(out, 0);
    }

    private void print(PrintStream out, int depth) {
        for (int i = 0; i < depth; i++)
            out.print('\t');
        out.println(str);
        for (PrettyPrint c : children)
            c.print(out, depth + 1);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + System.identityHashCode(this) + "[children: " + children.size() + " parent: " + getArg() + ']';
    }
}
