/*
 * Pairs a code string with a description string, both fixed at construction.
 */
package com.priverix.navajo.scala.document

class Validation(val code: String, val description: String) {

}
