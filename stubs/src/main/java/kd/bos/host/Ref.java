/*
 * Stand-in for the platform: a reference read from the data file, resolved through the store.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Ref {
    public final String entity;
    public final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    public DynamicObject resolve() {
        return Store.current().find(entity, id);
    }
}
