/*
 * Visit whose container queries return ALL for every node and every child, so it descends into
 * every child and bifurcates wherever more than one child exists. Data still passes through the
 * inherited queryData.
 */
package co.paralleluniverse.db.tree;

class VisitAll<R, T> extends Visit<R, T> {
    public VisitAll(byte mode) {
        super(mode);
    }

    public VisitAll(byte mode, boolean hasCollection, boolean collect) {
        super(mode, hasCollection, collect);
    }

    @Override
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node) {
        return QueryResult.ALL;
    }
    
    @Override
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node, int child) {
        return QueryResult.ALL;
    }

    @Override
    protected String getQueryId() {
        return VisitAll.class.getName();
    }
}
