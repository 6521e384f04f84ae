/*
 * Declares an empty class with no fields or methods.
 */
package com.misarex.cheaper.common.Bean;

public class HomeChildBean {
}
