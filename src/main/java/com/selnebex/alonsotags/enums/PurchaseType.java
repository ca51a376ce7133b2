/*
 * Declares two purchase kinds, PERMISSION and VAULT, with no fields or methods.
 */
package com.selnebex.alonsotags.enums;

public enum PurchaseType {
   PERMISSION, VAULT
}
