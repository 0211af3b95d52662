package com.renlalio.apps.pac.desktop.htmleditor;

/**
 * Loaded at start-up (AppSplashScreen) to have the class in the VM early; this version of the
 * program uses no other part of it.
 */
public class HTMLEditorContent
{
}
