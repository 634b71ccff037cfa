/*
 * Holds each fixed piece of setup-screen text as a composable lambda that is created once and kept
 * in a private val. Callers can then pass the same instance on every composition instead of
 * building a new lambda each time. The public getters are the only way out, and each returns its
 * stored reference unchanged. The receiver type decides where a lambda can be placed: RowScope
 * lambdas need a caller that supplies a RowScope, ColumnScope ones need a ColumnScope, and plain
 * ones need no scope. Card texts read the bodyMedium style from the current MaterialTheme when
 * they are composed, so a theme change is picked up without touching this object.
 */
package com.gardatix.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text content shared by the setup screen's cards, buttons and fields.
internal object ComposableSingletonsSetupActivityKt {
  private val lambda_1037072046: @Composable() (RowScope.() -> Unit) =
      {
        Text("Close")
      }

  private val lambda_772645192: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("GardaTix is already active. Changes made here apply right away.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda__1497664129: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("All set.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda__1395146891: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("Password set.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda_1553014650: @Composable() (RowScope.() -> Unit) =
      {
        Text("Change password")
      }

  /**
   * This has no receiver, unlike its neighbours, so it fits slots that provide neither a Row nor a
   * Column scope; the next lambda shares that shape.
   */
  private val lambda__491404857: @Composable() (() -> Unit) =
      {
        Text("New password")
      }

  private val lambda__627821570: @Composable() (() -> Unit) =
      {
        Text("Type it again")
      }

  private val lambda_186871985: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("As Device Owner, GardaTix sets this itself on activation.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda__2040424298: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("Choose GardaTix, then confirm.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda_399975747: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("Android asks once whether GardaTix may set up a VPN. Answer OK.", style = MaterialTheme.typography.bodyMedium)
      }

  /**
   * Three separate Text calls let the ColumnScope caller stack the steps as lines. The numbers are
   * part of the strings, so adding or reordering steps means renumbering them by hand.
   */
  private val lambda_1716537284: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("1. Turn on Autostart for GardaTix.", style = MaterialTheme.typography.bodyMedium)
        Text("2. Settings → Apps → GardaTix → Battery saver → No restrictions.", style = MaterialTheme.typography.bodyMedium)
        Text("3. In recents, pull GardaTix down to lock it.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda__1777936151: @Composable() (ColumnScope.() -> Unit) =
      {
        Text("GardaTix is Device Owner.", style = MaterialTheme.typography.bodyMedium)
      }

  private val lambda__371278454: @Composable() (RowScope.() -> Unit) =
      {
        Text("Open accounts")
      }

  /**
   * Every getter returns the same stored instance on each call, so changing a val's type means
   * changing its getter's return type to match.
   */
  fun getLambda__1395146891(): @Composable() (ColumnScope.() -> Unit) = lambda__1395146891

  fun getLambda__1497664129(): @Composable() (ColumnScope.() -> Unit) = lambda__1497664129

  fun getLambda__1777936151(): @Composable() (ColumnScope.() -> Unit) = lambda__1777936151

  fun getLambda__2040424298(): @Composable() (ColumnScope.() -> Unit) = lambda__2040424298

  fun getLambda__371278454(): @Composable() (RowScope.() -> Unit) = lambda__371278454

  fun getLambda__491404857(): @Composable() (() -> Unit) = lambda__491404857

  fun getLambda__627821570(): @Composable() (() -> Unit) = lambda__627821570

  fun getLambda_1037072046(): @Composable() (RowScope.() -> Unit) = lambda_1037072046

  fun getLambda_1553014650(): @Composable() (RowScope.() -> Unit) = lambda_1553014650

  fun getLambda_1716537284(): @Composable() (ColumnScope.() -> Unit) = lambda_1716537284

  fun getLambda_186871985(): @Composable() (ColumnScope.() -> Unit) = lambda_186871985

  fun getLambda_399975747(): @Composable() (ColumnScope.() -> Unit) = lambda_399975747

  fun getLambda_772645192(): @Composable() (ColumnScope.() -> Unit) = lambda_772645192
}

/** The card text shown once GardaTix is Device Owner. */
@Composable
internal fun ColumnScope.deviceOwnerNotice() = ComposableSingletonsSetupActivityKt.getLambda__1777936151()(this)
