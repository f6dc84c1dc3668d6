/*
 * Declares two file-private argument key strings, param1 and param2.
 */
package com.example.revision

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
