/*
 * Enumerates four states: empty, loading, loaded and failed.
 */
package com.miririx.keyboard.ime

enum class State { Empty, Loading, Loaded, Failed }
