/*
 * Button callbacks for alert dialogs; every method defaults to doing nothing.
 */
package com.evmeren.Droplet.Fragments

interface AlertActionListener {
    fun onPositiveClick(requestCode: Int) {}
    fun onCancelClick(requestCode: Int) {}
    fun onDestructiveClick(requestCode: Int) {}
}
