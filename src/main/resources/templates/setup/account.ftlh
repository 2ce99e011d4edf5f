<#include "/includes/account.ftlh">
