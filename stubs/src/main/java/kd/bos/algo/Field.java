/*
 * Stand-in for the platform: a named DataSet column; the type it is given is not kept.
 */
package kd.bos.algo;

public class Field {
    private final String name;

    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
