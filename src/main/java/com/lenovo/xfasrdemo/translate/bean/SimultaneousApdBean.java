/*
 * Gson fills the private fields by name, so ws, cw and w must match the JSON keys, and a getter
 * returns null for a key that was absent.
 */
package com.lenovo.xfasrdemo.translate.bean;

import java.util.List;

/**
 * A recognition result as Gson reads it: ws[] of words, each with cw[] candidates, each with w.
 */
public class SimultaneousApdBean {
    private List<Ws> ws;

    public List<Ws> getWs() {
        return ws;
    }

    public static class Ws {
        private List<Cw> cw;

        public List<Cw> getCw() {
            return cw;
        }
    }

    public static class Cw {
        private String w;

        public String getW() {
            return w;
        }
    }
}
