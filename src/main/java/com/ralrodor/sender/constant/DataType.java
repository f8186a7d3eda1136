/*
 * Integer codes 0 to 3 for four kinds of data source.
 */
package com.ralrodor.sender.constant;

public class DataType {


    public final static int PO_JS = 0;
    public final static int GAODA = 1;
    public final static int BANK = 2;
    public final static int OPERATOR = 3;


}
