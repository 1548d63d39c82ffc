package core;

/** The settings object that BootForm hands to the asset store; the store only keeps it. */
public class GameConfig
{
}
