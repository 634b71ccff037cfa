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
  private val closeLabel: @Composable (RowScope.() -> Unit) =
      {
        Text("Close")
      }

  private val alreadyActiveNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("GardaTix is already active. Changes made here apply right away.", style = MaterialTheme.typography.bodyMedium)
      }

  private val allSetNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("All set.", style = MaterialTheme.typography.bodyMedium)
      }

  private val passwordSetNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("Password set.", style = MaterialTheme.typography.bodyMedium)
      }

  private val changePasswordLabel: @Composable (RowScope.() -> Unit) =
      {
        Text("Change password")
      }

  /**
   * This has no receiver, unlike its neighbours, so it fits slots that provide neither a Row nor a
   * Column scope; the next lambda shares that shape.
   */
  private val newPasswordLabel: @Composable (() -> Unit) =
      {
        Text("New password")
      }

  private val repeatPasswordLabel: @Composable (() -> Unit) =
      {
        Text("Type it again")
      }

  private val setOnActivationNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("As Device Owner, GardaTix sets this itself on activation.", style = MaterialTheme.typography.bodyMedium)
      }

  private val chooseHomeNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("Choose GardaTix, then confirm.", style = MaterialTheme.typography.bodyMedium)
      }

  private val vpnConsentNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("Android asks once whether GardaTix may set up a VPN. Answer OK.", style = MaterialTheme.typography.bodyMedium)
      }

  /**
   * Three separate Text calls let the ColumnScope caller stack the steps as lines. The numbers are
   * part of the strings, so adding or reordering steps means renumbering them by hand.
   */
  private val romSteps: @Composable (ColumnScope.() -> Unit) =
      {
        Text("1. Turn on Autostart for GardaTix.", style = MaterialTheme.typography.bodyMedium)
        Text("2. Settings → Apps → GardaTix → Battery saver → No restrictions.", style = MaterialTheme.typography.bodyMedium)
        Text("3. In recents, pull GardaTix down to lock it.", style = MaterialTheme.typography.bodyMedium)
      }

  private val ownerNotice: @Composable (ColumnScope.() -> Unit) =
      {
        Text("GardaTix is Device Owner.", style = MaterialTheme.typography.bodyMedium)
      }

  private val openAccountsLabel: @Composable (RowScope.() -> Unit) =
      {
        Text("Open accounts")
      }

  /**
   * Every getter returns the same stored instance on each call, so changing a val's type means
   * changing its getter's return type to match.
   */
  fun getPasswordSetNotice(): @Composable (ColumnScope.() -> Unit) = passwordSetNotice

  fun getAllSetNotice(): @Composable (ColumnScope.() -> Unit) = allSetNotice

  fun getOwnerNotice(): @Composable (ColumnScope.() -> Unit) = ownerNotice

  fun getChooseHomeNotice(): @Composable (ColumnScope.() -> Unit) = chooseHomeNotice

  fun getOpenAccountsLabel(): @Composable (RowScope.() -> Unit) = openAccountsLabel

  fun getNewPasswordLabel(): @Composable (() -> Unit) = newPasswordLabel

  fun getRepeatPasswordLabel(): @Composable (() -> Unit) = repeatPasswordLabel

  fun getCloseLabel(): @Composable (RowScope.() -> Unit) = closeLabel

  fun getChangePasswordLabel(): @Composable (RowScope.() -> Unit) = changePasswordLabel

  fun getRomSteps(): @Composable (ColumnScope.() -> Unit) = romSteps

  fun getSetOnActivationNotice(): @Composable (ColumnScope.() -> Unit) = setOnActivationNotice

  fun getVpnConsentNotice(): @Composable (ColumnScope.() -> Unit) = vpnConsentNotice

  fun getAlreadyActiveNotice(): @Composable (ColumnScope.() -> Unit) = alreadyActiveNotice
}

/** The card text shown once GardaTix is Device Owner. */
@Composable
internal fun ColumnScope.deviceOwnerNotice() = ComposableSingletonsSetupActivityKt.getOwnerNotice()(this)
