/*
 * Empty class; the analytics send functions keep an instance of it only as their owner.
 */
package jp.peldeVan.android.ane.functions;

public final class AnalyticsFunctions
{
}
