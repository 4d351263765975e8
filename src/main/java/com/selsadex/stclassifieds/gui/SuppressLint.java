package com.selsadex.stclassifieds.gui;

public @interface SuppressLint {

}
