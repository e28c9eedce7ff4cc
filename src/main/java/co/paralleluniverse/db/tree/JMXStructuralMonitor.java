/*
 * Publishes structural statistics of a tree through JMX. Construction registers the bean in the
 * platform MBean server under a name built from the tree's name, and subscribes it to
 * MonitoringServices' structural notifications. Each "structTimer" notification then calls
 * refresh, which walks the tree and broadcasts an AttributeChangeNotification carrying the new
 * StructuralInfo. getStructuralInfo, called by JMX clients or through getAttribute, walks the tree
 * again. Both paths check the registered flag and the weak reference first, so once the tree is
 * collected the first call unregisters the bean and listener, and every later call returns null.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.Counter;
import co.paralleluniverse.common.monitoring.MonitoringServices;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.monitoring.StructuralInfo;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;
import co.paralleluniverse.db.tree.monitoring.TreeStructureMXBean;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardEmitterMBean;

/**
 * MXBean exposing structural statistics of one tree. The tree is held weakly so monitoring never
 * keeps it alive, and the bean unregisters itself the first time it finds the tree collected.
 */
class JMXStructuralMonitor extends StandardEmitterMBean implements StructuralMonitor, TreeStructureMXBean, NotificationListener {
    /**
     * False until registration fully succeeds; while it is false, every collection yields null,
     * which is also the state after an MBeanRegistrationException.
     */
    private boolean registered;
    private final String name;
    /**
     * Sequence number of the next change notification; it starts at 0 and rises by one for each
     * notification sent.
     */
    private int notificationSequenceNumber;
    private final WeakReference<Tree<?, ?>> tree;
    private StructuralInfo lastInfo;

    public JMXStructuralMonitor(Tree<?, ?> tree) {
        // true exposes the bean as an MXBean, so StructuralInfo is mapped to open types for
        // clients; the NotificationBroadcasterSupport delivers whatever sendNotification emits.
        super(TreeStructureMXBean.class, true, new NotificationBroadcasterSupport());
        this.tree = new WeakReference<Tree<?, ?>>(tree);
        // A tree name containing ObjectName separators such as ',' or '=' makes this name
        // malformed, and registerMBean turns that into an AssertionError.
        this.name = "co.paralleluniverse:type=SpaceBase,name=" + tree.getName() + ",monitor=structure";
        registerMBean();
    }

    private void registerMBean() {
        try {
            // Get the MBean server
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName mxbeanName = new ObjectName(name);
            // Register the Spacebase MXBean
            mbs.registerMBean(this, mxbeanName);
            MonitoringServices.getInstance().addStructuralNotificationListener(this, name);
            // Set only after both the MBean and the listener are in place, so an exception in
            // either step leaves it false.
            registered = true;
        } catch (InstanceAlreadyExistsException ex) {
            // A second monitor for a tree with the same name collides on the ObjectName and fails
            // construction here.
            throw new RuntimeException(ex);
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (NotCompliantMBeanException ex) {
            throw new AssertionError(ex);
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    void unregisterMBean() {
        try {
            // Only a registered bean is removed from the server and the listener list, so a second
            // call does nothing; the flag is cleared on the normal path.
            if (registered) {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(name));
                MonitoringServices.getInstance().removeStructuralNotificationListener(this);
            }
            registered = false;
        } catch (InstanceNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        // Advertises only attribute-change notifications, the single kind that refresh sends.
        final String[] types = {AttributeChangeNotification.ATTRIBUTE_CHANGE};
        final String name = AttributeChangeNotification.class.getName();
        final String description = "An attribute of this MBean has changed";
        final MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[]{info};
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if ("structTimer".equals(notification.getType())) {
            assert Objects.equal(handback, name);
            refresh();
        }
    }

    @Override
    public void refresh() {
        try {
            collectStructuralInfo();
            // getAttribute reads through the MXBean getter, getStructuralInfo, which itself runs
            // collectStructuralInfo again. It yields null once the tree is gone and the bean
            // unregistered, and then nothing is sent.
            final Object newValue = getAttribute("StructuralInfo");
            if (newValue == null)
                return;
            // The old value is not tracked and is passed as null; the first notification gets
            // sequence number 0.
            final Notification n = new AttributeChangeNotification(
                    this,
                    notificationSequenceNumber++,
                    System.currentTimeMillis(),
                    "StructuralInfo changed",
                    "StructuralInfo",
                    newValue.getClass().getName(),
                    null,
                    newValue);
            sendNotification(n);
        } catch (AttributeNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanException ex) {
            ex.printStackTrace();
        } catch (ReflectionException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public StructuralInfo getStructuralInfo() {
        if (!registered)
            return null;
        if (tree.get() == null) {
            unregisterMBean();
            return null;
        }
        collectStructuralInfo();
        return lastInfo;
    }

    /**
     * Walks the whole tree under shared locks. lastInfo becomes null when the bean is
     * unregistered or the tree is gone.
     */
    public void collectStructuralInfo() {
        if (!registered) {
            lastInfo = null;
            return;
        }

        final Tree<?, ?> tree = this.tree.get();
        if (tree == null) {
            unregisterMBean();
            lastInfo = null;
            return;
        }

        {
            // Starts at -1 and keeps that value if the walk never reaches a node. Mutable holders
            // are needed because the anonymous operation below can capture only final locals.
            final AtomicInteger height = new AtomicInteger(-1);
            final Counter nodes = new Counter();
            final Counter splits = new Counter();
            final Counter children = new Counter();
            final Counter size = new Counter();

            // Every node and data item is visited under S locks, and the counters are read only
            // after join returns.
            tree.descend(LockMode.S, new Scheduler.Operation() {
                // One instance serves every scheduled run, so this flag lets only the first run
                // record the height.
                private boolean seenRoot = false;

                @Override
                public void run(Scheduler.Task task, Node node) {
                    // The root is the first node run, so its level gives the height.
                    if (!seenRoot) {
                        try {
                            assert node.isRoot(); // root is first
                        } catch (IKnowWhatImDoing ex) {
                        }
                        height.set(node.getLevel());
                        seenRoot = true;
                    }

                    // Counts the entries and how often the node reported by the iterator changes
                    // between consecutive entries. If it reports A, A, B, count is 2 and
                    // childrenCount 3, adding 2 nodes, 1 split and 3 children. An iterator with no
                    // entries adds 0 nodes and -1 splits.
                    Node n = null;
                    int count = 0;
                    int childrenCount = 0;
                    Node.Iterator it = task.nodeIterator();
                    while (it.hasNext()) {
                        final int i = it.next();
                        childrenCount++;
                        if (it.node() != n) {
                            count++;
                            n = it.node();
                        }
                        // Each child entry is scheduled with this same operation, which carries
                        // the walk down to the data items.
                        task.schedule(node, i, LockMode.S, this);
                    }
                    nodes.add(count);
                    splits.add(count - 1);
                    children.add(childrenCount);
                }

                @Override
                public final void run(Scheduler.Task task, Data data) {
                    // Each data item reached adds one, so size is the number of data items
                    // visited.
                    size.inc();
                }
            }).join();

            // The long counters are cast to int, so totals beyond the int range wrap.
            lastInfo = new StructuralInfo(height.get(), (int) size.get(), (int) nodes.get(), (int) splits.get(), (int) children.get());
        }
    }
}
