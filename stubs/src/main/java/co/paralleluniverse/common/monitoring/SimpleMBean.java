// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Base of a bean that registers itself, as the MXBean interface it implements, with the platform
 * MBean server under co.paralleluniverse:type=product,name=name,monitor=type,kind=kind.
 */
public abstract class SimpleMBean {
    private final String objectName;
    private boolean registered;

    protected SimpleMBean(String product, String name, String type, String kind) {
        this.objectName = "co.paralleluniverse:type=" + product + ",name=" + name + ",monitor=" + type + ",kind=" + kind;
    }

    protected void registerMBean() {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(objectName));
            registered = true;
        } catch (JMException e) {
            throw new RuntimeException(e);
        }
    }

    public void unregisterMBean() {
        try {
            if (registered)
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
            registered = false;
        } catch (JMException e) {
            throw new RuntimeException(e);
        }
    }
}
