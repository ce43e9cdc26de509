/*
 * Stand-in for the platform: the event of a field value that changed.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private final String name;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, Object newValue) {
        this.name = name;
        this.changeSet = new ChangeData[] {new ChangeData(newValue)};
    }

    public IDataEntityProperty getProperty() {
        return () -> name;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
