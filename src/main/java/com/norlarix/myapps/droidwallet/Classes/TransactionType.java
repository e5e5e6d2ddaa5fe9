/*
 * Holds a type's id, name and color; toString returns only the name.
 */
package com.norlarix.myapps.droidwallet.Classes;

public class TransactionType {
    public long id;
    public String name;
    public int color;

    @Override
    public String toString() {
        return name;
    }
}
