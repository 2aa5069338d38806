/*
 * Contract for something that can be given a breadcrumb title string.
 */
package fr.zennofen.mediaplayer.virtueltests.series;

public interface FocusedSeriesItem
{
    public void setBreadcrumbsTitle(String title);
}
