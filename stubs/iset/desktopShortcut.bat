@echo off
rem desktop shortcut
