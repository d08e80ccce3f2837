/*
 * Empty marker class annotated with BindingBuildInfo for the data-binding build.
 */
package com.obvavel.lab.notistory;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingInfo {
  }
