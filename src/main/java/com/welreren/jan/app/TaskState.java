/*
 * Enumerates five task states; their declaration order fixes each constant's ordinal.
 */
package com.welreren.jan.app;

public enum TaskState
{
	PENDING,
	RUNNING,
	DONE,
	CANCELLED,
	ERROR
}
