/*
 * Exposes lists of active users as LiveData: the model-only constructor fills activeLiveData, the
 * constructor that takes a user id fills activeLiveDataExceptCurrent through the three-argument
 * findActive, and reload refreshes activeLiveData alone.
 */
package com.torratix.ecr.screenAuth.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.user.User

class UserViewModel : ViewModel {

    companion object {
        const val TAG = "UserViewModel"
    }

    constructor() : super()

    constructor(model: Model) : this() {
        this.model = model
        activeLiveData.value = model.userService.findActive()
    }

    constructor(model: Model, userId: String?) : this() {
        this.model = model
        activeLiveDataExceptCurrent.value = model.userService.findActive(null, null, userId)
    }

    /**
     * Only the constructors that take a model set this; after the no-argument constructor, reload
     * throws until it is assigned.
     */
    lateinit var model: Model

    var activeLiveData: MutableLiveData<List<User>> = MutableLiveData()
    var activeLiveDataExceptCurrent: MutableLiveData<List<User>> = MutableLiveData()

    fun reload() {
        activeLiveData.value = model.userService.findActive()
    }
}
