/*
 * Gson fills these fields by name; a missing is_final reads as 0, the same as an interim result.
 */
package com.lenovo.xfasrdemo.translate.bean;

/**
 * A translation result: is_final 0 for an interim one, 1 for the final one, with src and dst text.
 */
public class TranslateLastBean {
    private int is_final;
    private String src;
    private String dst;

    public int getIs_final() {
        return is_final;
    }

    public String getSrc() {
        return src;
    }

    public String getDst() {
        return dst;
    }
}
