package com.prinenix.ceylontvapp;

/**
 * The app's own view attributes, as the custom views read them.
 */
public class Attributes {

    /**
     * The declare-styleable arrays of res/values/attrs.xml
     */
    static final class Styleable {

        /**
         * SlidingPanel's attributes; index 0 is the fade duration in milliseconds
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
