package com.belvotor.lagufatinshidqialubislengkap;

// How the screen's tracks are played.
public enum PlayerType {
    STREAM
}
