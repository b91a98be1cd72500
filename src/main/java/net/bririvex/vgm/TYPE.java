package net.bririvex.vgm;

/**
 * Row kinds of the custom options menu (CustomMenuAdapter).
 */
public enum TYPE
{
    BACK,
    CHECKBOX,
    SUBMENU,
    SIMPLE
}
