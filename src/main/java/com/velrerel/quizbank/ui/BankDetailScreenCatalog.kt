/*
 * Suspends to fetch one bank's Catalog through Repo, passing its nullable result straight back.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.Catalog
import com.velrerel.quizbank.data.Repo

internal suspend fun loadCatalog(ctx: Context, bankId: String): Catalog? =
  Repo.catalog(ctx, bankId)
