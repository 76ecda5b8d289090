package com.prinenix.ceylontvapp;

/**
 * The page transitions a screen can show when its content appears.
 */
public class Transitions {

    /**
     * The kind of transition
     */
    public enum TransitionType {
        NONE
    }
}
