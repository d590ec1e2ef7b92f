/*
 * Deletes a batch of selected local tracks once a choice is made. Every selected track is first
 * checked with canModify, and the whole action stops if any check fails. Otherwise the selected
 * rows leave the adapter and progress is shown. A Completable bound to the fragment's view
 * lifecycle then deletes each file, along with its database and MediaStore rows, inside one
 * transaction. Finally it rebuilds the folder table.
 */
package ru.landaria.player.Helpers.actioncontroller

import android.provider.MediaStore
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import ru.landaria.player.Datas.files.TrackFileDeleter
import ru.landaria.player.Datas.main.LocalAudio
import ru.landaria.player.Helpers.DatabaseManager
import ru.landaria.player.Tasks.TaskManager
import ru.landaria.player.Utils.withLifecycle

internal class MultipleActionLocalControllerActionModeLambda(
    private val controller: MultipleActionLocalController,
    private val selected: BooleanArray, private val item: Int
) : (Int) -> Unit {

    override operator fun invoke(which: Int) {
        val adapter = controller.adapter!!
        val list = adapter.audios
            .selectedItems(selected) as List<LocalAudio>
        for (audio in list) {
            if (!MultipleActionLocalController.canModify(
                    audio,
                    MultipleActionLocalController.requestCode(),
                    controller.fragment,
                    item
                )
            )
                // Returning here leaves the adapter, files and database untouched, even for tracks
                // that passed the check.
                return
        }
        val adapter2 = controller.adapter!!
        adapter2.audios.removeSelected(selected)
        // Both the completion and the error callback hide this indicator again.
        controller.fragment.setProgressVisible(true)
        withLifecycle(Completable.fromAction(Action {
            TaskManager.setInProgress(true)
            // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back the database changes, but files and MediaStore rows already deleted stay
            // deleted.
            DatabaseManager.instance().database().beginTransactionNonExclusive()
            try {
            for (audio in list) {
                val path = audio.rawUrl
                TrackFileDeleter.forPath(path).delete()
                for (folder in DatabaseManager.instance().folders())
                    DatabaseManager.instance().removeAudio(audio, folder.id)
                // Besides every folder id, id 0 is also cleared for the track.
                DatabaseManager.instance().removeAudio(audio, 0)
                DatabaseManager.instance().database()
                    .delete("alltracks", "_data = ?", arrayOf(path))
                val activity = controller.fragment.activity!!
                activity.contentResolver.delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    "_data = ?",
                    arrayOf(path)
                )
            }
            // The folder table is emptied and rebuilt only after all tracks are gone, inside the
            // same transaction.
            DatabaseManager.instance().database().delete("tablefolders", null, null)
            DatabaseManager.instance().rebuildFolders()
            DatabaseManager.instance().database().setTransactionSuccessful()
            } finally {
            DatabaseManager.instance().database().endTransaction()
            TaskManager.setInProgress(false)
            }
        }), controller.fragment.untilEvent(FragmentEvent.DESTROY_VIEW)).subscribe(Action { controller.fragment.setProgressVisible(false) },
            Consumer<Throwable> { controller.fragment.setProgressVisible(false) })

    }
}
