package com.quaravik.app

import androidx.compose.runtime.MutableIntState

/** Callback that increments the house screen's reload counter. */
internal class HouseScreenReloadAction3(
    private val reload: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Any change in the counter value triggers a house screen reload.
        setHouseScreenReload(reload, houseScreenReload(reload) + 1)
    }
}
