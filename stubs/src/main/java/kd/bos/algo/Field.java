/*
 * Stand-in for the platform: a named, typed DataSet column.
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
