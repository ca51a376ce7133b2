package com.selnebex.alonsotags.enums;

/**
 * How a tag's menu item was built: a plain material stack or a textured player head.
 */
public enum ItemType {
    ITEMSTACK, CUSTOM_HEAD
}
