/*
 * Each method sets its integer code (0 released, 1 loading, 2 interrupt, 3 playing); only released
 * clears obj.
 */
package com.ixteria.agenda

class MyPlayerState<T> {
    var state = 0
        private set
    var obj: T? = null

    fun released() {
        this.state = 0
        obj = null
    }

    fun loading() {
        state = 1
    }

    fun interrupt() {
        state = 2
    }

    fun playing(obj: T) {
        state = 3
        this.obj = obj
    }
}
