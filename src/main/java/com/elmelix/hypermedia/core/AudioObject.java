/*
 * Pairs one player with its path, id, looping flag and saved playing state.
 */
package com.elmelix.hypermedia.core;

class AudioObject 
{
	public MAudioMediaPlayer player;
	public String path;
	public boolean repeat;
	public boolean isPlaying;
	public int id;
}
