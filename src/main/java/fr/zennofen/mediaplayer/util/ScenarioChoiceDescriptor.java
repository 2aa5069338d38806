package fr.zennofen.mediaplayer.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that stores a list of choices descriptor
 */
public class ScenarioChoiceDescriptor implements Serializable {

	private List<String> libelles;
	private List<String> videoNames;

    /**
     * Default constructor
     */
	public ScenarioChoiceDescriptor () {
		this.libelles = new ArrayList<String>();
		this.videoNames = new ArrayList<String>();
	}

    /**
     * Adds a choice
     * @param libelle Label of the choice
     * @param videoName Name of the video played for this choice
     */
	public void addChoice(String libelle, String videoName) {
		this.libelles.add(libelle);
		this.videoNames.add(videoName);
	}

	public List<String> getLibelles() {
		return this.libelles;
	}

	public List<String> getVideoNames() {
		return this.videoNames;
	}

    public boolean isEmpty() {
        return this.libelles.isEmpty();
    }
}
