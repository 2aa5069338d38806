package fr.zennofen.mediaplayer.util;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Class that stores a list of choices cutscenes
 *
 */
public class ScenarioDescriptor implements Serializable {

	private LinkedHashMap<String,ScenarioChoiceDescriptor> choicesList;
	
	/**
	 * Constructor
	 */
	public ScenarioDescriptor(){
		this.choicesList = new LinkedHashMap<String,ScenarioChoiceDescriptor>();
	}
	
	/**
	 * Add a new cutscene
	 * @param videoName Name of the file
	 * @param choiceDescriptor Descriptor of the cutscene
	 */
	public void addChoiceDescriptor(String videoName, ScenarioChoiceDescriptor choiceDescriptor) {
		this.choicesList.put(videoName, choiceDescriptor);
	}

	/**
	 * Returns a cutscene from a file name / video
	 * @param videoName File name of the cutscene
	 * @return The cutscene corresponding to this file name
	 */
	public ScenarioChoiceDescriptor getChoiceDescriptor(String videoName) {
		return this.choicesList.get(videoName);
	}
	
	public String getStartingVideoName() {
		return this.choicesList.keySet().iterator().next();
	}
}
