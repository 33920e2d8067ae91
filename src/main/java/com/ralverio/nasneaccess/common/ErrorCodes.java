/*
 * Declares no constants. ErrorCodeException searches its public fields by reflection.
 */
package com.ralverio.nasneaccess.common;

public interface ErrorCodes
{
}
