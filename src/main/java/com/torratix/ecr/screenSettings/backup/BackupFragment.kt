/*
 * Drives the settings screen for creating and restoring database backups, as the view half of a
 * presenter pair. Buttons call into the presenter, and the presenter answers through the view
 * methods here, which fill in counts, open dialogs and show progress or results. Storage access is
 * settled first. On Android 11 and later a folder is picked through the document tree, while
 * earlier versions ask for the write permission, and either path then calls the presenter's
 * initiate methods. Restoring runs from a file picker that stores the chosen URI, to a restore
 * dialog that supplies the password, to reading the file bytes, and ends in restoreBackup once the
 * file is prepared. The presenter, file URI and password are saved in the instance bundle so the
 * flow can continue after the fragment is recreated.
 */
package com.torratix.ecr.screenSettings.backup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.utils.Environment
import com.torratix.ecrmodel.Model
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject

open class BackupFragment : BaseViewStubFragment(), BackupView.BaseFragment,
    CreateBackupDialogFragment.OnCreateBackupDialogResult,
    RestoreBackupDialogFragment.OnRestoreBackupDialogResult {

    /**
     * Set in onCreate before super.onCreate, either from the saved bundle or from createPresenter,
     * so it is initialized before any view callback uses it.
     */
    internal lateinit var presenter: BackupPresenter.BaseFragment

    val environment: Environment by inject(Environment::class.java)

    /**
     * URI of the backup file picked for restore. onRestoreBackupDialogFinished reads the bytes
     * from it, and it is kept as a string across recreation.
     */
    private var fileUri: Uri? = null
    /**
     * Password from the restore dialog, held until onRestoreFilePrepared passes it to
     * restoreBackup. While it is null, that callback does nothing.
     */
    private var filePassword: String? = null

    /**
     * Replaced only when no dialog is currently showing, so at most one progress dialog created
     * here is visible at a time.
     */
    var progressDialog: ProgressDialog? = null

    override fun setPresenter(presenter: BackupPresenter.BaseFragment) {
        this.presenter = presenter
    }

    override fun createPresenter(): BackupPresenter.BaseFragment {
        // The new presenter gets the injected environment here; a presenter restored from the
        // bundle gets it again in onViewStateRestored.
        return BackupPresenterImpl(this).also { it.environment = environment }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter restored from the bundle is reattached through setView, so its callbacks
        // reach this new fragment instance.
        savedInstanceState?.getSerializable(BACKUP_PRESENTER)?.let {
            if (it is BackupPresenter.BaseFragment) {
                presenter = it
                it.setView(this)
            }
        }

        // Falls back to a fresh presenter when there is no saved state or the saved object is not
        // a BackupPresenter.BaseFragment.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_settings_backup

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on IO. The set...Info methods below post their text updates to the main dispatcher,
        // so they can be called from this background coroutine.
        lifecycleScope.launch(Dispatchers.IO) {
            val versionName = (hostActivity(this@BackupFragment).application as com.torratix.ecr.Application).versionName
            presenter.reloadDatabaseStatusInfo(versionName, model)
        }

        requireView().findViewById<MaterialButton>(R.id.btnBackItUp)
            .setOnClickListener { presenter.btnCreateBackupClicked() }

        // The restore button is shown and wired only when the application's takeCustomerBackup
        // flag is true; otherwise it is hidden and gets no listener.
        if ((activity?.application as? com.torratix.ecr.Application)?.takeCustomerBackup == true) {
            requireView().findViewById<MaterialButton>(R.id.btnRestoreBackup)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.btnRestoreBackup)
                ?.setOnClickListener { presenter.btnRestoreBackupClicked() }
        } else {
            requireView().findViewById<MaterialButton>(R.id.btnRestoreBackup)?.visibility = View.GONE
        }

        // Handles the folder picked in openDocumentTree. The persistable grant keeps read and
        // write access to that tree after restarts, and currentRequestCode decides whether
        // creation or restore continues.
        openDocumentTreeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val data: Intent? = result.data
                val treeUri: Uri? = data?.data
                if (treeUri != null) {
                    requireContext().contentResolver.takePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Any code other than 200 or 201, such as the initial -1, matches neither
                        // branch, so nothing is started.
                        when (currentRequestCode) {
                            BACKUP_FOLDER_REQUEST_CODE -> presenter.initiateBackupCreate()
                            RESTORE_FOLDER_REQUEST_CODE -> presenter.initiateBackupRestore()
                        }
                    }
                }
            }
        }

        // Receives the document chosen in showRestoreBackupFilePicker. A cancelled pick leaves
        // fileUri unchanged, while an OK result without a URI clears it and stops there.
        readFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val uri: Uri? = result.data?.data
                fileUri = uri
                if (fileUri != null) {
                    Log.i("FiscalizationFragment", "Uri: $uri")
                    presenter.restoreFileSelected()
                }
            }
        }
    }

    /**
     * The presenter is stored as a Serializable and the URI as its string form;
     * onViewStateRestored reads all three back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_FILE_URI, fileUri.toString())
        outState.putSerializable(KEY_FILE_PASSWORD, filePassword)
        outState.putSerializable(BACKUP_PRESENTER, presenter)
    }

    /**
     * Runs after onCreate with the same bundle, so the presenter is reattached again, and a
     * BackupPresenterImpl also gets the environment back here.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.apply {
            getString(KEY_FILE_URI)?.let { fileUri = it.toUri() }
        }
        savedInstanceState?.getSerializable(BACKUP_PRESENTER)?.let {
            if (it is BackupPresenter.BaseFragment) {
                presenter = it
                it.setView(this)
                if (presenter is BackupPresenterImpl) {
                    (presenter as BackupPresenterImpl).environment = environment
                }
            }
        }
        // Without a bundle this becomes null, so a fragment created fresh has no pending restore
        // password.
        filePassword = savedInstanceState?.getString(KEY_FILE_PASSWORD)
    }

    override val model: Model
        get() = ecrModel

    override val customContext: Context? get() = context

    /**
     * Posts to Main so the presenter can call from IO. The view?. chain skips the update when the
     * view is already gone.
     */
    override fun setProductCountInfo(productCount: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            view?.findViewById<TextView?>(R.id.tvProductCount)?.text =
                getString(R.string.backup_products_quantity, productCount.toString())
        }
    }

    override fun setReceiptCountInfo(receiptCount: Long) {
        lifecycleScope.launch(Dispatchers.Main) {
            view?.findViewById<TextView?>(R.id.tvReceiptCount)?.text =
                getString(R.string.backup_receipts_quantity, receiptCount.toString())
        }
    }

    override fun setVersionName(versionName: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            view?.findViewById<TextView?>(R.id.tvVersionName)?.text =
                getString(R.string.backup_version_name, versionName)
        }
    }

    /**
     * Nothing is shown while fragmentManager is null. The dialog gets this fragment as target,
     * which matches this class implementing OnCreateBackupDialogResult.
     */
    override fun showCreateBackupDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            fragmentManager?.let { manager ->
                CreateBackupDialogFragment().apply {
                    createPresenter()
                    show(manager, "BackupFragmentBackupFileDetailsDialogFragment")
                    setTargetFragment(this@BackupFragment, 0)
                }
            }
        }
    }

    /**
     * Same pattern as showCreateBackupDialog, paired with OnRestoreBackupDialogResult, and it uses
     * the same tag.
     */
    override fun showRestoreBackupDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            fragmentManager?.let { manager ->
                RestoreBackupDialogFragment().apply {
                    createPresenter()
                    show(manager, "BackupFragmentBackupFileDetailsDialogFragment")
                    setTargetFragment(this@BackupFragment, 0)
                }
            }
        }
    }

    /**
     * A new dialog is created only when none is showing and a context exists, so repeated calls do
     * not stack dialogs. Back presses and outside touches cannot cancel it, so it stays until
     * hideProgressDialog.
     */
    override fun showProgressDialog(isRestore: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            if (progressDialog?.isShowing != true && context != null) {
                progressDialog = ProgressDialog(context)
                progressDialog?.apply {
                    setTitle(
                        if (isRestore) getString(R.string.backup_title_restoring_backup)
                        else getString(R.string.backup_title_creating_backup)
                    )
                    setMessage(getString(R.string.please_wait))
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }
            }
        }
    }

    override fun hideProgressDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            progressDialog?.dismiss()
        }
    }

    /**
     * Returns silently when detached. On Android 11 (R) and later the document tree picker is
     * always used. Earlier versions check WRITE_EXTERNAL_STORAGE and either start the flow on IO
     * at once or request the permission, with the flow encoded in the request code.
     */
    override fun checkAndroidPermissions(isRestore: Boolean) {
        val activity = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openDocumentTree(isRestore)
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                lifecycleScope.launch(Dispatchers.IO) {
                    if (isRestore) {
                        presenter.initiateBackupRestore()
                    } else {
                        presenter.initiateBackupCreate()
                    }
                }
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    if (isRestore) STORAGE_PERMISSION_RESTORE_REQUEST_CODE else STORAGE_PERMISSION_CREATE_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Assigned in onViewCreated, which must have run before openDocumentTree launches it.
     */
    private lateinit var openDocumentTreeLauncher: ActivityResultLauncher<Intent>

    // which flow (create or restore) opened the document tree picker
    private var currentRequestCode = -1
    /**
     * For example, isRestore true stores 201, so the picker result later calls
     * initiateBackupRestore; false stores 200 and leads to initiateBackupCreate.
     */
    private fun openDocumentTree(isRestore: Boolean) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        currentRequestCode = if (isRestore) RESTORE_FOLDER_REQUEST_CODE else BACKUP_FOLDER_REQUEST_CODE
        openDocumentTreeLauncher.launch(intent)
    }

    /**
     * Only the two storage codes are handled, and the matching flow runs on the calling thread. On
     * Android 11+ the grant array is ignored and the flow continues only if all-files access is
     * held; earlier versions need the first result to be granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_PERMISSION_CREATE_REQUEST_CODE || requestCode == STORAGE_PERMISSION_RESTORE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (android.os.Environment.isExternalStorageManager()) {
                    if (requestCode == STORAGE_PERMISSION_CREATE_REQUEST_CODE) {
                        presenter.initiateBackupCreate()
                    } else {
                        presenter.initiateBackupRestore()
                    }
                }
            } else {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == STORAGE_PERMISSION_CREATE_REQUEST_CODE) {
                        presenter.initiateBackupCreate()
                    } else {
                        presenter.initiateBackupRestore()
                    }
                }
            }
        }
    }

    /**
     * Writes into the app's external Backups folder, creating it when missing. If
     * getExternalFilesDir returns null, for example when storage is unavailable, the coroutine
     * ends without creating a backup.
     */
    override fun onCreateBackupDialogFinished(directory: String, password: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // private app folder on external storage
            requireContext().getExternalFilesDir("Backups").let {
                if (it?.exists() == false) {
                    it.mkdirs()
                }
                presenter.createBackupGp(it?.absolutePath ?: return@launch, password)
            }
        }
    }

    override fun showCreateBackupResultDialog(path: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            AlertDialog.Builder(context, R.style.ECRAlertDialogs).apply {
                setTitle(getString(R.string.backup_title_backup_created))
                setMessage(getString(R.string.backup_msg_backup_created, path))
                setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _ -> dialog.dismiss() }
                show()
            }
        }
    }

    /**
     * Any MIME type is accepted, and the chosen URI arrives in the readFileLauncher callback.
     */
    override fun showRestoreBackupFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        readFileLauncher.launch(intent)
    }

    /**
     * The password is stored first so onRestoreFilePrepared can use it. The whole file is then
     * read into memory on IO and handed to the presenter; nothing is read when detached, when no
     * URI is set or when openInputStream returns null.
     */
    override fun onRestoreBackupDialogFinished(password: String) {
        filePassword = password
        lifecycleScope.launch(Dispatchers.IO) {
            val conResolver = context?.contentResolver ?: return@launch
            fileUri?.let { uri ->
                conResolver.openInputStream(uri)?.use { inputStream ->
                    presenter.createRestoreFile(inputStream.readBytes())
                }
            }
        }
    }

    /**
     * Restore runs only when a password was stored by the restore dialog or restored from saved
     * state.
     */
    override fun onRestoreFilePrepared() {
        filePassword?.let {
            presenter.restoreBackup(it)
        }
    }

    override fun showRestoreBackupResultDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            AlertDialog.Builder(context, R.style.ECRAlertDialogs).apply {
                setTitle(getString(R.string.backup_title_restore_finished))
                setMessage(getString(R.string.backup_msg_restore_finished))
                setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                show()
            }
        }
    }

    override fun showRestoreBackupMessageDialog(title: String?, error: Error?, dismissible: Boolean) {}

    private lateinit var readFileLauncher: ActivityResultLauncher<Intent>

    /**
     * Permission codes 101/102 and folder codes 200/201 keep the create and restore flows apart in
     * their respective callbacks.
     */
    companion object {
        const val BACKUP_FOLDER_REQUEST_CODE = 200
        const val RESTORE_FOLDER_REQUEST_CODE = 201
        const val QUEUE_FOLDER_REQUEST_CODE = 202
        const val READ_FILE_REQUEST_CODE = 0
        const val STORAGE_PERMISSION_CREATE_REQUEST_CODE = 101
        const val STORAGE_PERMISSION_RESTORE_REQUEST_CODE = 102
        const val BACKUP_PRESENTER = "BACKUP_PRESENTER"
        const val TAG = "BackupFragment"

        const val KEY_FILE_URI = "KEY_FILE_URI"
        const val KEY_FILE_PASSWORD = "KEY_FILE_PASSWORD"
    }
}
