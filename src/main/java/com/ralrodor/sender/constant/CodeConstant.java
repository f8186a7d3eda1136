/*
 * Integer result codes: zero for success, others for download or upload failure.
 */
package com.ralrodor.sender.constant;

public class CodeConstant {

    public static Integer SUCCESS = 0;

    public static Integer downLoadFail = 5400;

    public static Integer upLoadFail = 5500;

}
