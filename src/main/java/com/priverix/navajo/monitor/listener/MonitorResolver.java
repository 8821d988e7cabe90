/*
 * Declares an empty public class with no fields or methods.
 */
package com.priverix.navajo.monitor.listener;

public class MonitorResolver {
}
