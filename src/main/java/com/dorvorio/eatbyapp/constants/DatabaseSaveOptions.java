package com.dorvorio.eatbyapp.constants;

/**
 * Whether an uploaded product is inserted into the local database or updates its row there.
 */
public enum DatabaseSaveOptions {
	INSERT, UPDATE
}
