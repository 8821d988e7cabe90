package com.priverix.navajo.ant.nanoxml;

/**
 * An XML element of a WSDL schema; its callers only hold and print it.
 */
public class XMLElement {
}
