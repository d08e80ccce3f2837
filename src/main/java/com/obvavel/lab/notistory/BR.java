/*
 * Generated data-binding registry whose only field, ALL, holds id 0.
 */
package com.obvavel.lab.notistory;

public class BR {
  public static final int ALL = 0;
}
