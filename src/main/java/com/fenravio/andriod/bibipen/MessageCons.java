/*
 * Five-digit string codes in three groups, 00000 to 00014, 10000 to 10004, and 99999, kept as
 * strings so their leading zeros survive comparison.
 */
package com.fenravio.andriod.bibipen;

public interface MessageCons {
    String CD00000 = "00000";

    String CD00001 = "00001";
    String CD00002 = "00002";
    String CD00003 = "00003";
    String CD00004 = "00004";
    String CD00005 = "00005";
    String CD00006 = "00006";
    String CD00007 = "00007";
    String CD00008 = "00008";
    String CD00009 = "00009";
    String CD00010 = "00010";
    String CD00011 = "00011";
    String CD00012 = "00012";
    String CD00013 = "00013";
    String CD00014 = "00014";

    String CD10000 = "10000";
    String CD10001 = "10001";
    String CD10002 = "10002";
    String CD10003 = "10003";
    String CD10004 = "10004";

    String CD99999 = "99999";
}
