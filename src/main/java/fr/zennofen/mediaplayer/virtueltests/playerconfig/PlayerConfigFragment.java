/*
 * Shows four pairs of toggle buttons (sequence, play, instruction and show mode) and a Continue
 * button for the series chosen in VirtuelTestsActivity. onCreateView first reads the activity's
 * current modes to check the matching buttons. It then wires each pair so that a click flips the
 * partner and writes the new mode back to the activity through the setPlayer*Mode helpers.
 * Continue either starts playback or shows the answers, and it sets hasPlayed so that the next
 * onResume backs out of this screen. Each activity access that reads or stores data is guarded by
 * an instanceof check, so under another host nothing is read or stored.
 */
package fr.zennofen.mediaplayer.virtueltests.playerconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;
import fr.zennofen.mediaplayer.widget.ToggleImageButton;

/**
 * Player configuration.
 */
public class PlayerConfigFragment extends Fragment {

    /**
     * Bound in setupOnClickListeners. The pair click handlers and the setPlayer*Mode helpers read
     * these fields, so they stay unset until onCreateView has run.
     */
    private ToggleImageButton sequenceModeExaminationButton, sequenceModeEducationalButton;
    private ToggleImageButton playModeOneButton, playModeLoopButton;
    private ToggleImageButton instructionsModeWithoutButton, instructionsModeWithButton;
    private ToggleImageButton showModePlayerButton, showModeResultButton;

    /**
     * Set only when Continue acts on a chosen series, and cleared each time the view is created.
     * onResume checks it to go back instead of showing this screen again.
     */
    private boolean hasPlayed;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_config, container, false);

        // Cleared here because a fragment instance can get a new view. Otherwise a leftover true
        // would make the first onResume back out at once.
        hasPlayed = false;

        updateBreadcrumbs(view);
        initializeModes(view);
        // Gives initial focus to Continue, so the stored configuration can be accepted without
        // moving through the toggles.
        view.findViewById(R.id.btnContinue).requestFocus();
        setupOnClickListeners(view);

        return view;
    }

    private void updateBreadcrumbs(final View view) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            final Series item = ((VirtuelTestsActivity) activity).getItemToPlay();

            // With no series chosen, the breadcrumb keeps whatever text the layout gives it.
            if (item != null) {
                final TextView breadcrumbs = view.findViewById(R.id.tvBreadcrumb2);
                // replaceFirst reads "DVD" as a regex, but it has no special characters, so only
                // its first literal occurrence changes. For example, group title "DVD 3" with
                // title "S1" gives "VT 3 > S1".
                final String breadcrumbsText =
                        item.getGroupTitle().replaceFirst("DVD", "VT") + " > " + item.getTitle();
                breadcrumbs.setText(breadcrumbsText);
            }
        }
    }

    private void initializeModes(final View view) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            final VirtuelTestsActivity virtuelTestsActivity = (VirtuelTestsActivity) activity;

            // Each button is checked only when the stored mode equals its constant. A value
            // matching neither constant of a pair, such as a play mode that is neither
            // PLAY_MODE_ONE nor PLAY_MODE_LOOP, leaves both buttons of that pair unchecked.
            final int playerSequenceMode = virtuelTestsActivity.getPlayerSequenceMode();
            final int playerPlayMode = virtuelTestsActivity.getPlayerPlayMode();
            final int playerInstructionMode = virtuelTestsActivity.getPlayerInstructionMode();
            final int playerShowMode = virtuelTestsActivity.getPlayerShowMode();

            setMode(view, R.id.tib_sequence_mode_examination, playerSequenceMode == Constants.SEQUENCE_MODE_EXAMINATION);
            setMode(view, R.id.tib_sequence_mode_educational, playerSequenceMode == Constants.SEQUENCE_MODE_EDUCATIONAL);

            setMode(view, R.id.tib_play_mode_one, playerPlayMode == Constants.PLAY_MODE_ONE);
            setMode(view, R.id.tib_play_mode_loop, playerPlayMode == Constants.PLAY_MODE_LOOP);

            setMode(view, R.id.tib_instructions_mode_without, playerInstructionMode == Constants.INSTRUCTION_MODE_WITHOUT);
            setMode(view, R.id.tib_instructions_mode_with, playerInstructionMode == Constants.INSTRUCTION_MODE_WITH);

            setMode(view, R.id.tib_show_mode_player, playerShowMode == Constants.SHOW_MODE_PLAYER);
            setMode(view, R.id.tib_show_mode_result, playerShowMode == Constants.SHOW_MODE_RESULTS);
        }
    }

    /**
     * The id must belong to a view in this layout that implements Checkable.
     */
    private void setMode(final View view, final int id, final boolean checked) {
        final Checkable checkable = view.findViewById(id);
        checkable.setChecked(checked);
    }

    private boolean getMode(final View view, final int id) {
        final Checkable checkable = view.findViewById(id);
        return checkable.isChecked();
    }

    private void setupOnClickListeners(final View view) {
        //
        // Sequence mode
        //
        sequenceModeExaminationButton = view.findViewById(R.id.tib_sequence_mode_examination);
        sequenceModeEducationalButton = view.findViewById(R.id.tib_sequence_mode_educational);
        sequenceModeExaminationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The partner takes the opposite of the clicked button's checked state, which
                // keeps the pair in opposite states. The stored mode is then derived from the
                // examination button alone.
                sequenceModeEducationalButton.setChecked(!sequenceModeExaminationButton.isChecked());
                setPlayerSequenceMode();
            }
        });
        sequenceModeEducationalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sequenceModeExaminationButton.setChecked(!sequenceModeEducationalButton.isChecked());
                setPlayerSequenceMode();
            }
        });

        //
        // Play mode
        //
        playModeOneButton = view.findViewById(R.id.tib_play_mode_one);
        playModeLoopButton = view.findViewById(R.id.tib_play_mode_loop);
        // Same mirroring as the sequence pair. setPlayerPlayMode reads only playModeOneButton.
        playModeOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playModeLoopButton.setChecked(!playModeOneButton.isChecked());
                setPlayerPlayMode();
            }
        });
        playModeLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playModeOneButton.setChecked(!playModeLoopButton.isChecked());
                setPlayerPlayMode();
            }
        });

        //
        // Instructions mode
        //
        instructionsModeWithoutButton = view.findViewById(R.id.tib_instructions_mode_without);
        instructionsModeWithButton = view.findViewById(R.id.tib_instructions_mode_with);
        // Same mirroring as the sequence pair. setPlayerInstructionMode reads only
        // instructionsModeWithoutButton.
        instructionsModeWithoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                instructionsModeWithButton.setChecked(!instructionsModeWithoutButton.isChecked());
                setPlayerInstructionMode();
            }
        });
        instructionsModeWithButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                instructionsModeWithoutButton.setChecked(!instructionsModeWithButton.isChecked());
                setPlayerInstructionMode();
            }
        });

        //
        // Show mode
        //
        showModePlayerButton = view.findViewById(R.id.tib_show_mode_player);
        showModeResultButton = view.findViewById(R.id.tib_show_mode_result);
        // Same mirroring as the sequence pair. setPlayerShowMode reads only showModePlayerButton,
        // which is the value Continue later acts on.
        showModePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showModeResultButton.setChecked(!showModePlayerButton.isChecked());
                setPlayerShowMode();
            }
        });
        showModeResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showModePlayerButton.setChecked(!showModeResultButton.isChecked());
                setPlayerShowMode();
            }
        });

        //
        // 'Continue' button
        //
        final ImageButton btnContinue = view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FragmentActivity activity = PlayerConfigFragment.this.getActivity();

                if (activity instanceof VirtuelTestsActivity) {
                    final VirtuelTestsActivity virtuelTestsActivity = (VirtuelTestsActivity) activity;

                    // Without a chosen series nothing is started and hasPlayed stays false, so
                    // this screen remains in place after the toast.
                    if (virtuelTestsActivity.getItemToPlay() == null) {
                        Toast.makeText(activity, "Absence de série", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Read from the activity rather than from the buttons. The show-mode click
                    // handlers keep the two in step.
                    final int playerShowMode = virtuelTestsActivity.getPlayerShowMode();

                    // Set before playback or the answers are opened, so the next onResume of this
                    // fragment goes back.
                    hasPlayed = true;

                    // The player show mode plays the series; any other value shows the answers.
                    if (playerShowMode == Constants.SHOW_MODE_PLAYER) {
                        virtuelTestsActivity.playLoop();
                    }
                    else {
                        virtuelTestsActivity.displayAnswers();
                    }
                }
            }
        });
    }

    /**
     * Maps the pair to one value using the examination button alone. Checked gives EXAMINATION;
     * unchecked gives EDUCATIONAL, even when both buttons are unchecked.
     */
    private void setPlayerSequenceMode() {
        final FragmentActivity activity = PlayerConfigFragment.this.getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            if (sequenceModeExaminationButton.isChecked()) {
                ((VirtuelTestsActivity) activity).setPlayerSequenceMode(Constants.SEQUENCE_MODE_EXAMINATION);
            }
            else {
                ((VirtuelTestsActivity) activity).setPlayerSequenceMode(Constants.SEQUENCE_MODE_EDUCATIONAL);
            }
        }
    }

    /**
     * playModeOneButton checked gives PLAY_MODE_ONE; any other state, including both unchecked,
     * gives PLAY_MODE_LOOP.
     */
    private void setPlayerPlayMode() {
        final FragmentActivity activity = PlayerConfigFragment.this.getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            if (playModeOneButton.isChecked()) {
                ((VirtuelTestsActivity) activity).setPlayerPlayMode(Constants.PLAY_MODE_ONE);
            }
            else {
                ((VirtuelTestsActivity) activity).setPlayerPlayMode(Constants.PLAY_MODE_LOOP);
            }
        }
    }

    /**
     * instructionsModeWithoutButton checked gives INSTRUCTION_MODE_WITHOUT; otherwise
     * INSTRUCTION_MODE_WITH is stored.
     */
    private void setPlayerInstructionMode() {
        final FragmentActivity activity = PlayerConfigFragment.this.getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            if (instructionsModeWithoutButton.isChecked()) {
                ((VirtuelTestsActivity) activity).setPlayerInstructionMode(Constants.INSTRUCTION_MODE_WITHOUT);
            }
            else {
                ((VirtuelTestsActivity) activity).setPlayerInstructionMode(Constants.INSTRUCTION_MODE_WITH);
            }
        }
    }

    /**
     * showModePlayerButton checked gives SHOW_MODE_PLAYER; otherwise SHOW_MODE_RESULTS is stored,
     * which Continue turns into displayAnswers.
     */
    private void setPlayerShowMode() {
        final FragmentActivity activity = PlayerConfigFragment.this.getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            if (showModePlayerButton.isChecked()) {
                ((VirtuelTestsActivity) activity).setPlayerShowMode(Constants.SHOW_MODE_PLAYER);
            }
            else {
                ((VirtuelTestsActivity) activity).setPlayerShowMode(Constants.SHOW_MODE_RESULTS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView clears the flag before the first onResume, so this branch runs only on a
        // resume after Continue has acted.
        if (hasPlayed) {
            // Go back once a series has been played.
            final FragmentActivity activity = getActivity();
            activity.onBackPressed();
        }
    }
}
